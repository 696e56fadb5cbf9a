/*
 * Exception that keeps the HTTP status code next to its message.
 */
package app.playback2;

public final class HttpStatusException extends Exception {
    public final int statusCode;

    public HttpStatusException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }
}
