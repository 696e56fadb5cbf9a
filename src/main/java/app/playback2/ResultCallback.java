package app.playback2;

/**
 * Receives the outcome of a licence request on the UI thread (see LicenseInfo.postToActivity).
 */
public interface ResultCallback {
    void onResult(String message, boolean success);
}
