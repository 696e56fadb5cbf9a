// Compile-only stand-in for library internals (copied library code); nothing runs it.
package A;

public class a_2 {
}
