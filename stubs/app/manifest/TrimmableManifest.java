// Compile-only stand-in for library internals (copied library code); nothing runs it.
package app.manifest;

public interface TrimmableManifest {
    Object copy(java.util.List keys);
}
