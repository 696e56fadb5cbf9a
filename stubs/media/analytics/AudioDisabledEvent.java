// Compile-only stand-in for library internals (copied library code); nothing runs it.
package media.analytics;

public class AudioDisabledEvent {
    public AudioDisabledEvent(int type) {}
}
