package app.core;

import android.os.Handler;

import app.data.Response;
import app.media.AudioFocusListener;
import app.media.Request;

/**
 * Forwards requests and responses to the handler's thread, each wrapped in a PlayerTaskRunnable
 * with a task code; with a null handler the item is silently dropped.
 */
public final class HandlerDispatcher {
    public final int mode;

    public final Handler handler;

    public final AudioFocusListener listener;

    public HandlerDispatcher(Handler handler, AudioFocusListener listener, int mode) {
        this.mode = mode;
        this.handler = handler;
        this.listener = listener;
    }

    private final void postRequest(Request request) {
        synchronized (request) {}

        Handler handler = this.handler;

        if (handler != null) {
            handler.post(new PlayerTaskRunnable(this, request, 0));
        }
    }

    public final void onRequest(Request request) {
        // Mode 0 posts the request with task code 0; every other mode posts it with code 20.
        switch (mode) {
            case 0:
                postRequest(request);
                return;

            default:
                synchronized (request) {}

                Handler handler = this.handler;

                if (handler != null) {
                    handler.post(new PlayerTaskRunnable(this, request, 20));
                }
                return;
        }
    }

    public void onResponse(Response r) {
        Handler h = this.handler;
        if (h != null) {
            h.post(new PlayerTaskRunnable(this, r, 19));
        }
    }
}
