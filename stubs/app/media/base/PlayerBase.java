// Compile-only stand-in for library internals (copied library code); nothing runs it.
package app.media.base;

public class PlayerBase {
    public boolean isCommandAvailable(int command) { return false; }
}
