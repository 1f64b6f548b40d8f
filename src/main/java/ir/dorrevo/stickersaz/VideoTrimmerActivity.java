/*
 * Shows a trimmer for the video at the path given in the path extra, limited by setMaxDuration(5).
 * Any menu item other than the up arrow ends the screen with RESULT_OK. The result holds the same
 * path plus the trimmer's start and end times, so the caller can cut the video itself.
 */
package ir.dorrevo.stickersaz;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import life.knowledge4.videotrimmer.K4LVideoTrimmer;
import life.knowledge4.videotrimmer.interfaces.OnK4LVideoListener;
import life.knowledge4.videotrimmer.interfaces.OnTrimVideoListener;

public class VideoTrimmerActivity extends AppCompatActivity implements OnTrimVideoListener, OnK4LVideoListener {

    private K4LVideoTrimmer trimmer;
    /**
     * Empty when the activity was started without an intent; otherwise the path extra replaces it.
     */
    String path = "";

    private void setupToolbar() {
        Toolbar actionBarToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(actionBarToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video_trimmer);

        setupToolbar();

        Intent intent = getIntent();
        if (intent != null) {
            // The same path string is returned unchanged in the result, so the caller can match
            // the times to its video.
            path = intent.getStringExtra("path");
        }

        trimmer = findViewById(R.id.timeLine);
        // Set up only if the layout contains the timeLine view; onOptionsItemSelected later reads
        // from it without checking.
        if (trimmer != null) {
            trimmer.setMaxDuration(5);
            trimmer.setOnTrimVideoListener(this);
            trimmer.setOnK4LVideoListener(this);
            trimmer.setVideoURI(Uri.parse(path));
            trimmer.setVideoInformationVisibility(true);
        }
    }

    /**
     * The activity registers itself as the trimmer's listener, but takes no action when the video
     * is prepared or an error is reported.
     */
    @Override
    public void onVideoPrepared() {
    }

    @Override
    public void onError(final String message) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.crop_activity_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else {
            long startTime = trimmer.getStartTime();
            long endTime = trimmer.getEndTime();

            Intent data = new Intent();
            data.putExtra("path", path);
            data.putExtra("startTime", startTime);
            data.putExtra("endTime", endTime);

            setResult(Activity.RESULT_OK, data);
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

}
