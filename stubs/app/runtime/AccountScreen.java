// Compile-only stand-in for library internals (copied library code); nothing runs it.
package app.runtime;

public class AccountScreen {
    public Object firstProvider;
    public Object secondProvider;
    public Object thirdProvider;
    public Object fourthProvider;
    public Object firstComponent;
    public Object secondComponent;
    public Object fetchTask;
}
