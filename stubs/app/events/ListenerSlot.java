// Compile-only stand-in for library internals (copied library code); nothing runs it.
package app.events;

public class ListenerSlot {
    public boolean done;
    public boolean notified;
    public ListenerSlot notifier;
    public Object id;
    public void onChanged(int value) {}
}
