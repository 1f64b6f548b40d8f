/*
 * Adapts one ValueAnimator running from 0 to 1 to the AnimationListener interface. The driver
 * registers itself as both the lifecycle listener and the update listener, then relays start, each
 * frame's animated fraction and end. The listener field starts as an empty implementation and
 * setListener ignores null, so the relays never need a null check.
 */
package ui.animation;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.os.Build;
import android.view.animation.Interpolator;

/**
 * Driver which relies on native {@link ValueAnimator} as the source of timing.
 *
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class ValueAnimatorDriver implements AnimationDriver,
        Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener {
    private AnimationListener listener = new AnimationListener() {

        @Override
        public void onStart() {}

        @Override
        public void onUpdate(float progress) {}

        @Override
        public void onEnd() {}

    };
    private ValueAnimator animator;

    public ValueAnimatorDriver(Interpolator interpolator) {
        super();
        // The animator is built once here and reused by every start; the interpolator is fixed at
        // construction.
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.addListener(this);
        animator.addUpdateListener(this);
        animator.setInterpolator(interpolator);
    }

    @Override
    public void cancel() {
        animator.cancel();
    }

    @Override
    public void setListener(AnimationListener listener) {
        // A null argument keeps the current listener instead of clearing it.
        if (listener != null) {
            this.listener = listener;
        }
    }

    @Override
    public void start(long animationDuration) {
        // A negative duration falls back to 150 ms; zero is passed through unchanged.
        if (animationDuration >= 0) {
            animator.setDuration(animationDuration);
        } else {
            animator.setDuration(150L);
        }
        animator.start();
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        // ValueAnimator follows onAnimationCancel with onAnimationEnd, which reports onEnd once.
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        listener.onEnd();
    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }

    @Override
    public void onAnimationStart(Animator animation) {
        listener.onStart();
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        listener.onUpdate(animation.getAnimatedFraction());
    }

}
