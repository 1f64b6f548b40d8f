// Stand-in for life.knowledge4.videotrimmer.K4LVideoTrimmer (K4L video trimmer, not served): plays the video
// and lets the user choose a start and an end, at most the maximum length apart. It cuts nothing.
package life.knowledge4.videotrimmer;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.IOException;
import java.util.Locale;

import life.knowledge4.videotrimmer.interfaces.OnK4LVideoListener;
import life.knowledge4.videotrimmer.interfaces.OnTrimVideoListener;

/**
 * Unlike the library's trimmer, this view has no Save or Cancel control and writes no file, so the
 * trim listener only ever gets onError.
 */
public class K4LVideoTrimmer extends FrameLayout {

    private final VideoView videoView;
    private final TextView infoLabel;
    private final SeekBar startBar, endBar;
    private int maxDuration = Integer.MAX_VALUE;
    private OnTrimVideoListener trimVideoListener;
    private OnK4LVideoListener videoListener;
    // playback loops over the chosen range
    private final Runnable rangeLoop = new Runnable() {
        @Override
        public void run() {
            if (videoView.isPlaying() && videoView.getCurrentPosition() >= endBar.getProgress())
                videoView.seekTo(startBar.getProgress());
            postDelayed(this, 100);
        }
    };

    public K4LVideoTrimmer(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        videoView = new VideoView(context);
        infoLabel = new TextView(context);
        infoLabel.setVisibility(GONE);
        startBar = new SeekBar(context);
        endBar = new SeekBar(context);
        column.addView(videoView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        column.addView(infoLabel);
        column.addView(startBar);
        column.addView(endBar);
        addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        videoView.setOnPreparedListener(player -> {
            videoView.start();
            if (videoListener != null) videoListener.onVideoPrepared();
        });
        videoView.setOnErrorListener((player, what, extra) -> {
            if (trimVideoListener != null) trimVideoListener.onError("Cannot play the video (" + what + ")");
            return true;
        });
        // the range stays within the maximum length: moving one end past it drags the other along
        SeekBar.OnSeekBarChangeListener rangeListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (bar == startBar) {
                    if (endBar.getProgress() < progress) endBar.setProgress(progress);
                    if (endBar.getProgress() - progress > maxDuration) endBar.setProgress(progress + maxDuration);
                } else {
                    if (startBar.getProgress() > progress) startBar.setProgress(progress);
                    if (progress - startBar.getProgress() > maxDuration) startBar.setProgress(progress - maxDuration);
                }
                showRange();
                if (fromUser) videoView.seekTo(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                videoView.seekTo(startBar.getProgress());
                videoView.start();
            }
        };
        startBar.setOnSeekBarChangeListener(rangeListener);
        endBar.setOnSeekBarChangeListener(rangeListener);
    }

    /** The longest range the user may choose, in seconds. */
    public void setMaxDuration(int seconds) {
        maxDuration = seconds * 1000;
    }

    public void setOnTrimVideoListener(OnTrimVideoListener listener) {
        trimVideoListener = listener;
    }

    public void setOnK4LVideoListener(OnK4LVideoListener listener) {
        videoListener = listener;
    }

    /** Reads the video's length for the range bars, then plays it. */
    public void setVideoURI(Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(getContext(), uri);
            int duration = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            startBar.setMax(duration);
            endBar.setMax(duration);
            endBar.setProgress(Math.min(duration, maxDuration));
            showRange();
            retriever.release();
        } catch (RuntimeException | IOException e) {
            if (trimVideoListener != null) trimVideoListener.onError("Cannot read the video: " + e.getMessage());
        }
        videoView.setVideoURI(uri);
    }

    public void setVideoInformationVisibility(boolean visible) {
        infoLabel.setVisibility(visible ? VISIBLE : GONE);
    }

    /** Start of the chosen range, in milliseconds. */
    public long getStartTime() {
        return startBar.getProgress();
    }

    /** End of the chosen range, in milliseconds. */
    public long getEndTime() {
        return endBar.getProgress();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        post(rangeLoop);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(rangeLoop);
        super.onDetachedFromWindow();
    }

    private void showRange() {
        infoLabel.setText(String.format(Locale.US, "%.1f s - %.1f s / %.1f s", startBar.getProgress() / 1000f,
                endBar.getProgress() / 1000f, endBar.getMax() / 1000f));
    }
}
