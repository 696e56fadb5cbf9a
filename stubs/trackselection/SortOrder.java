// Compile-only stand-in for library internals (copied library code, issue 3); nothing runs it.
package trackselection;

public class SortOrder {
    public static collect.ValueOrder DEFAULT_ORDERING;
}
