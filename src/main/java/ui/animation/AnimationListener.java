package ui.animation;

/**
 * Listen for animator state changes.
 *
 */
public interface AnimationListener {

    /**
     * Notify the listeners that the animation has started.
     */
    void onStart();

    /**
     * Notify the listeners of the given normalized progress.
     */
    void onUpdate(float progress);

    /**
     * Notify the listeners that the animation has ended.
     */
    void onEnd();
}
