package app.activation;

/** A Runnable that does nothing. */
public final class EmptyRunnable implements Runnable {
    @Override
    public final void run() {
    }
}
