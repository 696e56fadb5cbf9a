// Compile-only stand-in for library internals (copied library code); nothing runs it.
package inject;

public interface InstanceProvider {
}
