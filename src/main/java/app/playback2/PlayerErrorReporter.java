package app.playback2;

import java.util.function.BiConsumer;

/**
 * Every kind saves the channel and URL as a working format. The arguments must be a ChannelInfo
 * and a String.
 */
public final class PlayerErrorReporter implements BiConsumer {
    public final int kind;
    public final PlayerHost player;

    public PlayerErrorReporter(PlayerHost player, int kind) {
        this.kind = kind;
        this.player = player;
    }

    @Override
    public final void accept(Object channel, Object url) {
        switch (this.kind) {
            case 0: case 1: default:
                PlayerHost.saveWorkingFormat(this.player, (ChannelInfo)channel, (String)url);
                break;
        }
    }
}
