/*
 * Shows a grid of either GIF images or videos from the device, chosen by the boolean extra
 * isGifPicker, and returns the picked file as an activity result with the extras path, duration
 * and centerCrop. onCreate creates the list, reads the flag, loads media and only then attaches
 * the adapter, because loadMedia fills the list the adapter is given. A GIF must load through
 * MovieInfo, and a non-square one first asks through a dialog whether to center-crop. A video must
 * be shorter than 61 seconds.
 */
package ir.dorrevo.stickersaz;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import mediafile.PhotoFile;
import mediafile.VideoFile;
import medialoader.MediaLoader;
import medialoader.PhotoFilter;
import medialoader.VideoFilter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick a GIF or a video from the device and returns its path
 */
public class GalleryActivity extends AppCompatActivity {

    private Activity activity;
    private GalleryAdapter adapter;
    private RecyclerView recyclerView;
    private Context appContext;
    private StorageHelper storage;
    private boolean isGifPicker = false;

    /**
     * One entry per item shown; in video mode its indexes line up with videos, which stays null in
     * GIF mode.
     */
    private List<CacheEntry> mediaItems;
    private List<VideoFile> videos;

    private void readGifPickerFlag() {

        // Needs extras on the launching intent; without any, getExtras returns null and this line
        // throws.
        isGifPicker = getIntent().getExtras().getBoolean("isGifPicker");

        if (isGifPicker)
            setTitle(R.string.select_gif);

    }

    private void onCenterCropChosen(String path, boolean isCenterCrop) {
        returnResult(path, 0, isCenterCrop);
    }

    private void onItemClicked(int position) {

        String path = mediaItems.get(position).path;

        if (isGifPicker) {

            try {

                MovieInfo movieInfo = new MovieInfo(path);

                if (movieInfo.isLoaded()) {

                    // A square GIF is returned at once; a non-square one waits for the dialog's
                    // choice, which comes back through onCenterCropChosen.
                    if (movieInfo.getWidth() != movieInfo.getHeight()) {
                        Dialog dialog = new GifVersionDialog(activity, R.style.Theme_AppCompat_Light_Dialog_Alert, path, centerCrop -> {onCenterCropChosen(path, centerCrop);});
                        dialog.show();
                        dialog.setTitle(R.string.which_one_is_fit);
                    }
                    else
                        returnResult(path, 0, false);

                }
                else {
                    storage.showToastResource(R.string.unsupported_gif);
                }

            } catch (IOException e) {
                // A read failure is only logged; nothing is returned and the picker stays open.
                e.printStackTrace();
            }
        }
        else {
            long duration = videos.get(position).getDuration();

            // Durations are in milliseconds: 60000 is accepted, 61000 or more is refused with a
            // toast.
            if (duration >= 61000)
                storage.showToastResource(R.string.video_is_too_long);
            else
                returnResult(path, duration, false);
        }
    }

    private void loadMedia() {
        if (isGifPicker) {
            List<PhotoFile> photos = MediaLoader.photos(this).load(PhotoFilter.DEFAULT);
            for (PhotoFile photo : photos) {
                // Only paths ending in gif are kept; the match is case sensitive, so a name ending
                // in GIF is skipped.
                if (photo.getPath().endsWith("gif"))
                    mediaItems.add(new CacheEntry(photo.getPath(), 0, true));
            }
        }
        else {
            videos = MediaLoader.videos(this).load(VideoFilter.DEFAULT);

            for (VideoFile video: videos) {
                mediaItems.add(new CacheEntry(video.getPath(), video.getDuration(), false));
            }

        }
    }

    private void setupRecyclerView() {
        recyclerView = findViewById(R.id.recycler_view);
        // The layout manager comes from the layout file; it is read and set back unchanged.
        GridLayoutManager gridLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        recyclerView.setLayoutManager(gridLayoutManager);
        adapter = new GalleryAdapter(appContext, mediaItems, (position) -> {onItemClicked(position);});
        recyclerView.setAdapter(adapter);
    }

    /**
     * Ends the activity with RESULT_OK; GIFs always carry a duration of 0.
     */
    private void returnResult(String path, long videoDuration, boolean isCenterCrop) {
        Intent resultIntent = new Intent ();
        resultIntent.putExtra("path", path);
        resultIntent.putExtra("duration", videoDuration);
        resultIntent.putExtra("centerCrop", isCenterCrop);
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        appContext = getApplicationContext();
        activity = this;
        storage = new StorageHelper(appContext);
        mediaItems = new ArrayList<>();

        readGifPickerFlag();
        setupToolbar();
        loadMedia();
        setupRecyclerView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            onBackPressed();
        return super.onOptionsItemSelected(item);
    }
}
