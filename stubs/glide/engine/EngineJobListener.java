// Compile-only stand-in for library internals (copied library code); nothing runs it.
package glide.engine;

public class EngineJobListener {
}
