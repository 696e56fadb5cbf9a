// Compile-only stand-in for library internals (copied library code); nothing runs it.
package media.player;

public class MessageEnvelope {
    public MessageEnvelope target;
    public int type;
    public Object payload;
    public void handleMessage(int type, Object payload) {}
    public void markAsProcessed(boolean delivered) {}
}
