// Compile-only stand-in for library internals (copied library code); nothing runs it.
package media.hls;

public class TuningParams {
    public TuningParams(int count, float factor, boolean enabled, int offset) {}
}
