package app.dispatch;

import java.io.IOException;

/** Thrown when a provider catalogue holds more items than the device budget allows. */
public final class LimitExceededException extends IOException {
    public LimitExceededException(String message) {
        super(message);
    }
}
