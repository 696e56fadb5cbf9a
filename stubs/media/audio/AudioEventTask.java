// Compile-only stand-in for library internals (copied library code); nothing runs it.
package media.audio;

public class AudioEventTask implements Runnable {
    public AudioEventTask(app.core.HandlerDispatcher dispatcher, Object payload, int kind) {}
    public void run() {}
}
