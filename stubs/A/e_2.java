// Compile-only stand-in for library internals (copied library code); nothing runs it.
package A;

public class e_2 {
    public e_2(a_2 eventTime, Object output, long renderTimeMs) {}
}
