package ui.animation;

/**
 * Drives an animation and reports its progress to a listener.
 *
 */
public interface AnimationDriver {

    /**
     * Start the animator with the provided duration.
     * @param duration the duration of the animator.
     */
    void start(long duration);

    /**
     * Set the listener of the current animator.
     * @param listener the listener to set.
     */
    void setListener(AnimationListener listener);

    /**
     * Cancel the animator.
     */
    void cancel();

}
