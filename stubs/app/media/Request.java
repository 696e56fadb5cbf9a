// Compile-only stand-in for library internals (copied library code); nothing runs it.
package app.media;

public class Request {
}
