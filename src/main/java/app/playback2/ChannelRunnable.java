/*
 * Runs a deferred connection-failure message on the login screen. The message is shown only while
 * the carried LoadProgress token is still the screen's pendingSchedule, so a failure from an
 * attempt that was since replaced is dropped.
 */
package app.playback2;

public final class ChannelRunnable implements Runnable {
    public final int kind;
    public final LoginScreen screen;
    public final LoadProgress token;
    public final String message;

    public ChannelRunnable(LoginScreen screen, LoadProgress token, String message, int kind) {
        this.kind = kind;
        this.screen = screen;
        this.token = token;
        this.message = message;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
            default: {
                LoadProgress pending = screen.pendingSchedule;
                if (token == pending) {
                    screen.showConnectFailure(this.message);
                }
            }
        }
    }
}
