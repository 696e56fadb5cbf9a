// Compile-only stand-in for library internals (copied library code); nothing runs it.
package trackselection;

public class Parameters {
    public boolean constrainAudioChannelCount;
    public java.util.Map overrides;
    public Parameters(ParametersBuilder builder) {}
}
