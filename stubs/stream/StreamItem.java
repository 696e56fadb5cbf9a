// Compile-only stand-in for library internals (copied library code); nothing runs it.
package stream;

public class StreamItem {
    public String url;
    public int priority;
    public int weight;
}
