package app.playback2;

/**
 * The licence server refused this device or token (HTTP 401/403, or a licence reported as no
 * longer valid).
 */
public final class LicenseException extends Exception {
    public LicenseException(String message) {
        super(message);
    }
}
