// Compile-only stand-in for library internals (copied library code); nothing runs it.
package media.source;

public class SourceEntry {
}
