// Compile-only stand-in for library internals (copied library code); nothing runs it.
package media.loading;

public interface LoaderErrorThrower {
    void maybeThrowError();
}
