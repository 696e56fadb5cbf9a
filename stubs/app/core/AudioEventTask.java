// Compile-only stand-in for library internals (copied library code); nothing runs it.
package app.core;

public class AudioEventTask implements Runnable {
    public AudioEventTask(HandlerDispatcher dispatcher, Object payload, int kind) {}
    public void run() {}
}
