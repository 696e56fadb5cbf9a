// Compile-only stand-in for library internals (copied library code); nothing runs it.
package app.events;

public class EventSink {
    public void accept(Object id) {}
}
