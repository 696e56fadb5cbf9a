// Compile-only stand-in for library internals (copied library code); nothing runs it.
package app.activation;

public class TaggedHelper {
    public int tag;
    public TaggedHelper owner;
    public TaggedHelper menu;
    public TaggedHelper picker;
    public Object labels;
    public android.app.Dialog dialog;
}
