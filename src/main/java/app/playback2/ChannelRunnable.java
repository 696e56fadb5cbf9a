package app.playback2;

public final class ChannelRunnable implements Runnable {
    public final int kind;
    public final LoginScreen guide;
    public final LoadProgress token;
    public final String provider;

    public ChannelRunnable(LoginScreen guide, LoadProgress token, String keywords, int about) {
        this.kind = about;
        this.guide = guide;
        this.token = token;
        this.provider = keywords;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
            default: {
                LoginScreen screen = this.guide;
                LoadProgress state = screen.pendingSchedule;
                LoadProgress runnable = this.token;
                // Compares references: the failure is shown only while this token is still the
                // pending schedule. A newer or cleared schedule turns this run into a no-op. kind
                // does not change the behaviour.
                if (runnable == state) {
                    screen.showConnectFailure(this.provider);
                }
            }
        }
    }
}
