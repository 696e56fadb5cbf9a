package app.core;

import android.os.Handler;

import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.DecoderCounters;

import media.player.RendererEventListener;

/**
 * Forwards decoder counters and video sizes to the handler's thread, each wrapped in a PlayerTaskRunnable
 * with a task code; with a null handler the item is silently dropped.
 */
public final class HandlerDispatcher {
    public final int mode;

    public final Handler handler;

    public final RendererEventListener listener;

    public HandlerDispatcher(Handler handler, RendererEventListener listener, int mode) {
        this.mode = mode;
        this.handler = handler;
        this.listener = listener;
    }

    private final void postDisabled(DecoderCounters counters) {
        synchronized (counters) {}

        Handler handler = this.handler;

        if (handler != null) {
            handler.post(new PlayerTaskRunnable(this, counters, 0));
        }
    }

    public final void disabled(DecoderCounters counters) {
        // Mode 0 posts the counters with task code 0; every other mode posts it with code 20.
        switch (mode) {
            case 0:
                postDisabled(counters);
                return;

            default:
                synchronized (counters) {}

                Handler handler = this.handler;

                if (handler != null) {
                    handler.post(new PlayerTaskRunnable(this, counters, 20));
                }
                return;
        }
    }

    public void videoSizeChanged(VideoSize videoSize) {
        Handler h = this.handler;
        if (h != null) {
            h.post(new PlayerTaskRunnable(this, videoSize, 19));
        }
    }
}
