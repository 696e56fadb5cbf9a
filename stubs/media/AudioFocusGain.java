// Compile-only stand-in for library internals (copied library code); nothing runs it.
package media;

public class AudioFocusGain {
    public static AudioFocusGain NONE;
}
