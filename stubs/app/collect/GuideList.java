// Compile-only stand-in for library internals (copied library code); nothing runs it.
package app.collect;

public class GuideList {
}
