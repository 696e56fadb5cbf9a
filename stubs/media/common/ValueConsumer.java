// Compile-only stand-in for library internals (copied library code); nothing runs it.
package media.common;

public interface ValueConsumer {
    void accept(Object value);
}
