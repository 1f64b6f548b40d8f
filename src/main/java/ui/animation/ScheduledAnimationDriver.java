package ui.animation;

import android.os.SystemClock;
import android.view.animation.Interpolator;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Driver which steps the animation on a scheduled executor at a fixed frame rate.
 *
 */
public class ScheduledAnimationDriver implements AnimationDriver {

    /**
     * 1000 / 30 = 33.33, rounded to a 33 ms tick, about 30 updates a second.
     */
    private static final int FRAME_DURATION_MS = Math.round(1000.0F / 30.0F);
    private AnimationListener listener = new AnimationListener() {

        @Override
        public void onStart() {}

        @Override
        public void onUpdate(float progress) {}

        @Override
        public void onEnd() {}

    };
    /**
     * Runs on the executor thread, so listener callbacks arrive off the thread that called start.
     */
    private final Runnable updateRunnable = new Runnable() {

        @Override
        public void run() {
            final long currentTime = SystemClock.uptimeMillis();
            final long elapsedTime = currentTime - startTime;
            // The first tick past the duration ends the run and stops the executor, so onEnd is
            // reported once from here.
            if (elapsedTime > duration) {
                running = false;
                listener.onEnd();
                executor.shutdown();
            } else {
                // Only the upper bound is clamped, so an interpolator overshooting past 1 reports
                // 1, while values below 0 pass through.
                float progress = Math.min(interpolator.getInterpolation((float) elapsedTime
                        / (float) duration), 1f);
                listener.onUpdate(progress);
            }
        }
    };
    ScheduledExecutorService executor;
    private Interpolator interpolator;
    boolean running;
    long startTime;
    long duration;

    public ScheduledAnimationDriver(Interpolator interpolator) {
        super();
        this.interpolator = interpolator;
    }

    @Override
    public void cancel() {
        // The executor is created by start, so it is still null before the first start.
        if (executor != null) {
            executor.shutdown();
        }
        listener.onEnd();
    }

    @Override
    public void setListener(AnimationListener listener) {
        if (listener != null) {
            this.listener = listener;
        }
    }

    @Override
    public void start(long animationDuration) {
        // Negative durations fall back to 150 ms, as in ValueAnimatorDriver.
        duration = animationDuration >= 0 ? animationDuration : 150L;
        // onStart is reported before the start time is taken and before the first tick.
        listener.onStart();
        startTime = SystemClock.uptimeMillis();
        // Each start builds a new executor, because a shut-down one cannot be reused; an earlier
        // run still going is stopped first.
        if (executor != null) {
            executor.shutdown();
        }
        executor = Executors.newSingleThreadScheduledExecutor();
        executor.scheduleAtFixedRate(updateRunnable, 0, FRAME_DURATION_MS,
                TimeUnit.MILLISECONDS);
    }

}
