// Compile-only stand-in for library internals (copied library code); nothing runs it.
package app.runtime;

public class ConfiguredRuntime {
    public ConfiguredRuntime(RuntimeConfig config, app.core.CategoryFetchTask fetchTask) {}
}
