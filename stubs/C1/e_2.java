// Compile-only stand-in for library internals (copied library code); nothing runs it.
package C1;

public class e_2 {
}
