// Compile-only stand-in for library internals (copied library code); nothing runs it.
package app.runtime;

public class RuntimeInstance {
    public static Object current;
    public RuntimeInstance(app.providers.DependencyProvider first, app.providers.DependencyProvider second, app.providers.DependencyProvider third, app.providers.DependencyProvider fourth, RuntimeComponent firstComponent, RuntimeComponent secondComponent, app.core.CategoryFetchTask fetchTask) {}
}
