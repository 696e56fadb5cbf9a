// Compile-only stand-in for library internals (copied library code); nothing runs it.
package collect;

public class CandidateList {
    public Object get(int index) { return null; }
}
