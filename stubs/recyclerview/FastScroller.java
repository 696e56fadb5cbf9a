// Compile-only stand-in for library internals (copied library code); nothing runs it.
package recyclerview;

public class FastScroller {
    public int animationState;
    public android.animation.ValueAnimator showHideAnimator;
}
