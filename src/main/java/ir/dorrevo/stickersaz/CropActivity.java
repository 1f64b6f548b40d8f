/*
 * Lets the user crop the image whose URI arrives in the "uri" extra and saves the result to the
 * temporary image path given by StorageHelper. The crop view starts in free mode, three icons
 * switch between square, free and circle crop, and two icons rotate the image by 90 degrees. Any
 * menu item other than up starts a two-step crop and save, and the activity finishes with
 * RESULT_OK only after the file has been written. The caller gets no data back and is expected to
 * read the temporary path. Load, crop and save errors show a toast and leave the screen open.
 */
package ir.dorrevo.stickersaz;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.isseiaoki.simplecropview.CropImageView;

import java.io.File;
import java.util.Objects;

public class CropActivity extends AppCompatActivity {
    private Context appContext;
    private Uri sourceUri;
    private CropImageView cropView;
    private ImageView squareModeView, freeModeView, circleModeView,
                      leftRotateView, rightRotateView;
    private StorageHelper storage;

    /**
     * Saving starts only from the crop callback, because it needs the cropped bitmap. setResult
     * and finish run only once the save has succeeded.
     */
    private void cropAndSave(final Uri sourceUri, final Uri destinationUri) {
        cropView.crop(sourceUri).execute(new CropImageView.CropCallback() {
            @Override
            public void onError(Throwable e) { storage.showToastResource(R.string.unknown_error); }
            @Override
            public void onSuccess(Bitmap cropped) {
                cropView.save(cropped).execute(destinationUri, new CropImageView.SaveCallback() {
                    @Override
                    public void onError(Throwable e) { storage.showToastResource(R.string.unknown_error); }
                    @Override
                    public void onSuccess(Uri saved) {
                        setResult(RESULT_OK);
                        finish();
                    }
                });
            }
        });
    }

    /**
     * The three mode handlers set the crop mode and keep exactly one mode icon activated, so the
     * icons always show the current mode.
     */
    private void setSquareMode(View view) {
        cropView.setCropMode(CropImageView.CropMode.SQUARE);
        squareModeView.setActivated(true);
        freeModeView.setActivated(false);
        circleModeView.setActivated(false);
    }

    private void setFreeMode(View view) {
        cropView.setCropMode(CropImageView.CropMode.FREE);
        squareModeView.setActivated(false);
        freeModeView.setActivated(true);
        circleModeView.setActivated(false);
    }

    private void setCircleMode(View view) {
        cropView.setCropMode(CropImageView.CropMode.CIRCLE);
        squareModeView.setActivated(false);
        freeModeView.setActivated(false);
        circleModeView.setActivated(true);
    }

    private void rotateLeft(View view) {
        cropView.rotateImage(CropImageView.RotateDegrees.ROTATE_M90D);
    }

    private void rotateRight(View view) {
        cropView.rotateImage(CropImageView.RotateDegrees.ROTATE_90D);
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);
        appContext = getApplicationContext();
        storage = new StorageHelper(appContext);
        setupToolbar();
        Bundle extras = getIntent().getExtras();
        // The "uri" extra is required; launching without extras fails here.
        Objects.requireNonNull(extras);
        sourceUri = Uri.parse(extras.getString("uri"));
        cropView = findViewById(R.id.crop_image_view);
        // Free mode is the starting mode, matching freeModeView being activated below.
        cropView.setCropMode(CropImageView.CropMode.FREE);
        cropView.load(sourceUri).execute(new CropImageView.LoadCallback() {
            @Override
            public void onSuccess() { /* Ignore */ }

            @Override
            public void onError(Throwable e) { storage.showToastResource(R.string.unknown_error); }
        });
        squareModeView = findViewById(R.id.square_iv);
        squareModeView.setActivated(false);
        freeModeView = findViewById(R.id.square_free_iv);
        circleModeView = findViewById(R.id.circle_iv);
        leftRotateView = findViewById(R.id.left_rotate_iv);
        rightRotateView = findViewById(R.id.right_rotate_iv);
        freeModeView.setActivated(true);
        squareModeView.setOnClickListener(this::setSquareMode);
        freeModeView.setOnClickListener(this::setFreeMode);
        circleModeView.setOnClickListener(this::setCircleMode);
        leftRotateView.setOnClickListener(this::rotateLeft);
        rightRotateView.setOnClickListener(this::rotateRight);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.crop_activity_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                // Every menu item other than up triggers the crop, and the output always
                // overwrites the same temporary file.
                Uri destinationUri = Uri.fromFile(new File(storage.getTempImagePath()));
                cropAndSave(sourceUri, destinationUri);
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
