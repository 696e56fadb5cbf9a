// Compile-only stand-in for library internals (copied library code); nothing runs it.
package app.image.model;

public class LoaderRegistry {
}
