// Compile-only stand-in for library internals (copied library code); nothing runs it.
package app.views_basic;

public class FadeHolder {
    public int fadeState;
    public android.animation.ValueAnimator animator;
}
