// Compile-only stand-in for library internals (copied library code); nothing runs it.
package media.loading;

public class Sample {
    public int index;
    public int weight;
    public float value;
}
