/*
 * Adapts PlayerHost.saveWorkingFormat to a BiConsumer. For every kind, accept casts its two
 * arguments to ChannelInfo and String and saves that channel's working URL; other types fail the
 * casts.
 */
package app.playback2;

import java.util.function.BiConsumer;

public final class WorkingFormatSaver implements BiConsumer {
    public final int kind;
    public final PlayerHost playerHost;

    public WorkingFormatSaver(PlayerHost playerHost, int kind) {
        this.kind = kind;
        this.playerHost = playerHost;
    }

    @Override
    public final void accept(Object channel, Object url) {
        switch (this.kind) {
            case 0: case 1: default:
                PlayerHost.saveWorkingFormat(this.playerHost, (ChannelInfo)channel, (String)url);
                break;
        }
    }
}
