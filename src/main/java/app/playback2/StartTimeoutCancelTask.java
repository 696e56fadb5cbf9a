/*
 * Cancels the owner controller's pending timeout runnable on that controller's handler. Every kind
 * does exactly the same thing.
 */
package app.playback2;

public final class StartTimeoutCancelTask implements Runnable {
    public final int kind;
    public final PlaybackErrorListener owner;

    public StartTimeoutCancelTask(PlaybackErrorListener owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: case 1: case 2: default:
                this.owner.controller.handler.removeCallbacks(this.owner.controller.timeoutRunnable);
                break;
        }
    }
}
