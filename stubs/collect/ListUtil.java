// Compile-only stand-in for library internals (copied library code); nothing runs it.
package collect;

public class ListUtil {
    public static Object firstOrDefault(java.util.List list, Object defaultValue) { return null; }
    public static Object pickWeighted(java.util.List list) { return null; }
}
