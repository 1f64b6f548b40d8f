/*
 * Builds an animated sticker from a list of still frames and writes it into a sticker pack. The
 * RecyclerView adapter shares the frames list, whose index 0 is a placeholder item of type 1 and
 * whose later items are PNG frames of type 2; the listener callbacks reorder, insert and delete
 * frames and keep the adapter notified. Replacing a frame is a chain of activity results: a choice
 * dialog sets selectedIndex and currentFramePath, then the editor or the camera/gallery, crop and
 * FFmpeg steps run, and onEditResult finally points the selected frame at currentFramePath. Saving
 * renames the frames into a numbered sequence off the main thread, encodes a GIF with FFmpeg and
 * converts it to WebP.
 */
package ir.dorrevo.stickersaz;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegKitConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class NewCustomGifActivity extends AppCompatActivity {
    /**
     * Index 0 holds the placeholder added in initialize; moving right, deleting all frames and
     * exporting each start at index 1 to leave it in place, so frames.size() - 1 is the last real
     * index.
     */
    private List<FrameItem> frames = new ArrayList<>();
    private FrameAdapter frameAdapter;
    private RecyclerView frameList;
    /**
     * Content URI of temp.jpeg, set by launchImageChooser and read by onGalleryResult when the
     * camera, not the gallery, supplied the image.
     */
    private Uri cameraUri = null;
    private ActivityResultLauncher<Intent> galleryLauncher, cropLauncher, editLauncher;
    /**
     * currentFramePath is set before the editor or crop step starts and read in onEditResult
     * afterwards; frameDir is the frames directory path that new file names are appended to.
     */
    private String packIdentifier, stickerName, currentFramePath, frameDir;
    private StorageHelper storage;
    private Activity activity;
    private Context appContext;
    /**
     * Index of the frame being replaced, set by onEdit and read in onEditResult once the editor or
     * crop chain succeeds.
     */
    private int selectedIndex;

    private void setupFrameList() {
        frameList = findViewById(R.id.recycler_view);
        LinearLayoutManager manager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
        frameList.setLayoutManager(manager);
        /* Create the adapter */
        FrameAdapter.FrameListener listener = new FrameAdapter.FrameListener() {
            @Override
            public void onDelete(int position) {
                // Offers deletion from the tapped frame up to the last index, frames.size() - 1.
                showDeleteDialog(position, frames.size() - 1);
            }

            @Override
            public void onMoveRight(int position) {
                // position > 1 keeps a frame from being swapped into index 0, so the placeholder
                // stays first. Example: the frame at 2 swaps with 1; the frame at 1 does not move.
                if (position > 1) {
                    int nextPosition = position - 1;
                    Collections.swap(frames, position, nextPosition);
                    frameAdapter.notifyItemMoved(position, nextPosition);
                    // notifyItemMoved does not rebind the moved rows, so the two swapped rows are
                    // also marked changed to be bound again with their new positions.
                    frameAdapter.notifyItemRangeChanged(nextPosition, 2);
                }

            }

            @Override
            public void onEdit(int position) {
                selectedIndex = position;
                showAddMenu(position);
            }

            @Override
            public void onMoveLeft(int position) {
                // The last index has no later frame to swap with, so nothing happens there.
                if (position < frames.size() - 1) {
                    int nextPosition = position + 1;
                    Collections.swap(frames, position, nextPosition);
                    frameAdapter.notifyItemMoved(position, nextPosition);
                    frameAdapter.notifyItemRangeChanged(position, 2);
                }
            }

            @Override
            public void onInsert(int position) {
                showInsertMenu(position);
            }
        };
        frameAdapter = new FrameAdapter(activity, frames, listener);
        frameList.setAdapter(frameAdapter);
    }

    /**
     * Deletes the files for indices start through end inclusive; a missing file is skipped, and
     * the list itself is left for the caller to update.
     */
    private void deleteFrameFiles(List<FrameItem> framePaths, int start, int end) {
        for (int i = start; i <= end; i++) {
            String framePath = framePaths.get(i).path;
            File frameFile = new File(framePath);
            if (frameFile.exists()) frameFile.delete();
        }
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar is non-null here because a toolbar was just installed as the action
        // bar.
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    private void showInsertMenu(int position) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setTitle(R.string.select);
        // The item order fixes optionIndex in onInsertOption: 0 copies the previous frame, 1 the
        // next, and 2 inserts a blank frame.
        dialogBuilder.setItems(new String[]{
                        getString(R.string.copy_previous_frame),
                        getString(R.string.copy_next_frame),
                        getString(R.string.blank_frame)},
                (dialogInterface, optionIndex) -> onInsertOption(position, dialogInterface, optionIndex));
        dialogBuilder.create().show();
    }

    private void showDeleteDialog(int minimum, int maximum) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        View view = getLayoutInflater().inflate(R.layout.delete_frame_layout, null);
        EditText endFrameEt = view.findViewById(R.id.end_frame_position_edit_text);
        TextView rangeLabel = view.findViewById(R.id.range_label);
        // The label is built from maximum, then minimum, the bounds onDeleteOptionSelected accepts
        // for a typed end index.
        String label = String.format(Locale.getDefault(), "[%d - %d]", maximum, minimum);
        rangeLabel.setText(label);
        RadioGroup deleteOptions = view.findViewById(R.id.delete_option_rg);
        dialogBuilder.setView(view);
        String title = String.format(getString(R.string.delete_this_frame), minimum);
        dialogBuilder.setTitle(title);
        dialogBuilder.setPositiveButton(R.string.remove, NewCustomGifActivity::noOp);
        dialogBuilder.setNegativeButton(R.string.decline, NewCustomGifActivity::dismissDialog);
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
        // Replacing the button's listener after show() bypasses AlertDialog's automatic dismiss,
        // so the dialog stays open when a typed end index is rejected; each delete branch
        // dismisses it itself.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v
                -> onDeleteOptionSelected(deleteOptions, dialog, minimum, maximum, endFrameEt, v));
    }

    private void showAddMenu(int position) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setTitle(R.string.select);
        // Index 0 starts the camera/gallery and crop chain; any other index opens the editor.
        dialogBuilder.setItems(new String[]{getString(R.string.select_from_gallery), getString(R.string.editor)},
                (dialogInterface, optionIndex) -> onAddOptionSelected(dialogInterface, optionIndex));
        dialogBuilder.create().show();
    }

    /**
     * Keeps the GIF's frame rate. The image is fitted inside 512x512 keeping its aspect ratio, then
     * padded to exactly 512x512 with a fully transparent colour (black@0). -loop 0 makes the
     * animation repeat forever, and -y overwrites any earlier output.
     */
    private String[] buildWebpArgs(String inputFile, String outputFile) {
        // pad with -1:-1 centres the image. Example: a 1024x768 GIF is scaled to 512x384 and gets
        // 64 transparent rows above and 64 below.
        return new String[]{
                //input
                "-y", "-i", inputFile,
                "-vcodec", "webp", "-vf",
                "scale=512:512:force_original_aspect_ratio=decrease,pad=512:512:-1:-1:color=black@0",
                "-quality", "50", "-loop", "0",
                outputFile
        };
    }

    private String[] buildPaletteGifArgs(String inputFile, String paletteFile, String outputFile) {
        // The split feeds one copy of the frames to palettegen, which builds a single palette from
        // all of them, while fifo buffers the other copy until paletteuse can map it onto that
        // palette.
        return new String[]{
                // -framerate must go before the input name
                "-framerate", "12", "-i", inputFile,
                "-filter_complex",
                "fps=12,split=2[palette_in][gif];[palette_in]palettegen[palette_out];" +
                        "[gif]fifo[gif_fifo]; [gif_fifo][palette_out]paletteuse",
                "-y",
                outputFile
        };
    }

    private String timestampFileName() {
        // Names are unique only per millisecond; two calls in the same millisecond return the same
        // name.
        return System.currentTimeMillis() + ".png";
    }

    /**
     * Same 512x512 fit-and-pad as the WebP step, in RGBA so the padding of an opaque image is
     * transparent and all frames share the blank frame's format (the GIF step keeps only the first
     * frame when the format changes). -fs stops writing once the output reaches 100 KB.
     */
    private String[] buildStickerArgs(String inputFile, String outputFile) {
        // Example: a 300x600 image is scaled to 256x512 and gets 128 transparent columns on each
        // side.
        return new String[]{
                "-i", inputFile,
                "-vf", "format=rgba,scale=512:512:force_original_aspect_ratio=decrease,pad=512:512:-1:-1:color=black@0",
                "-fs", "100K",
                outputFile
        };
    }

    private void launchImageChooser() {
        // Every capture targets the same temp.jpeg, so a new photo replaces the previous one.
        File stickerImageFile = new File(storage.getTempDirectory(), "temp.jpeg");
        cameraUri = FileProvider.getUriForFile(activity, getPackageName() + ".provider", stickerImageFile);
        List<Intent> cameraIntents = new ArrayList<>();
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        //get the package manager and query for capture image using android device camera..
        PackageManager packageManager = getPackageManager();
        List<ResolveInfo> cameraListResolveInfo = packageManager.queryIntentActivities(captureIntent, 0);
        // One explicit intent per camera app, each carrying EXTRA_OUTPUT, so the chooser lists
        // them beside the gallery picker and the photo is written to temp.jpeg instead of being
        // returned in the result.
        for (ResolveInfo res : cameraListResolveInfo) {
            String packName = res.activityInfo.packageName;
            Intent intent = new Intent(captureIntent);
            intent.setComponent(new ComponentName(packName, res.activityInfo.name));
            intent.setPackage(packName);
            intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, cameraUri);
            cameraIntents.add(intent);
        }
        // Filesystem
        Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_PICK);
        Intent chooserIntent = Intent.createChooser(galleryIntent, getString(R.string.select_image));
        // Add the camera options
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[cameraIntents.size()]));
        //assign chooser to launcher
        galleryLauncher.launch(chooserIntent);
    }


    /**
     * The crop succeeded, so the new frame gets a fresh timestamped path. The FFmpeg call blocks,
     * so it runs off the main thread; then the frame takes the new path, as after the editor.
     */
    private void onCropResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            String frameName = timestampFileName();
            currentFramePath = frameDir + frameName;
            /* Convert result */
            Thread convertToStickerThread = new Thread(() -> { convertToSticker(); runOnUiThread(() -> onEditResult(result)); });
            convertToStickerThread.start();
        }
    }

    private void onGalleryResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            Intent data = result.getData();
            // Camera apps given EXTRA_OUTPUT may return no data Intent, so a null data, or one
            // whose action is the capture action, means the photo is at cameraUri; otherwise the
            // picked image URI must be present.
            boolean isCamera = data == null || (data.getAction() != null &&
                    data.getAction().equals(MediaStore.ACTION_IMAGE_CAPTURE));
            Uri selectedImage = isCamera
                    ? cameraUri
                    : Objects.requireNonNull(data.getData());
            /* Open the crop activity */
            Intent intent = new Intent(activity, CropActivity.class);
            // CropActivity receives the image as a URI string under the "uri" extra.
            intent.putExtra("uri", selectedImage.toString());
            cropLauncher.launch(intent);
        }
    }

    private void onInsertOption(int position, DialogInterface dialogInterface, int optionIndex) {
        int insertedItemIndex;
        String frameName;
        switch (optionIndex) {
            case 0: /* Copy previous Frame */
                // The new item goes after position, so its previous frame is the one at position
                // itself; nothing is copied from the placeholder at index 0.
                if (position <= 0) return;
                frameName = storage.getFramesDirectory() + timestampFileName();
                StorageHelper.copyFile(frames.get(position).path, frameName);
                FrameItem insertedItem = new FrameItem(2, frameName, 0);
                frames.add(position + 1, insertedItem);
                frameAdapter.notifyItemInserted(position + 1);
                insertedItemIndex = position + 1;
                break;
            case 1: /* Copy next frame */
                // There is no next frame when position is the last index.
                if (position >= frames.size() - 1) return;
                frameName = storage.getFramesDirectory() + timestampFileName();
                // Example: with copy-next at position 3, a copy of frame 4 is inserted at index 4,
                // pushing the original to index 5.
                StorageHelper.copyFile(frames.get(position + 1).path, frameName);
                insertedItem = new FrameItem(2, frameName, 0);
                frames.add(position + 1, insertedItem);
                frameAdapter.notifyItemInserted(position + 1);
                insertedItemIndex = position + 1;
                break;
            default: /* Insert blank */
                frameName = storage.getFramesDirectory() + timestampFileName();
                File file = new File(frameName);
                // When a same-millisecond name already exists, that file is reused instead of
                // copying the blank asset.
                if (!file.exists()) {
                    StorageHelper.copyAssetToFile(appContext, "blank_frame.png", frameName);
                }
                frames.add(position + 1, new FrameItem(2, frameName, 70));
                frameAdapter.notifyItemInserted(position + 1);
                insertedItemIndex = position + 1;
                break;
        }
        // Rebinds from the new item onward, since every later row's index moved by one.
        frameAdapter.notifyItemRangeChanged(insertedItemIndex, frames.size());
    }

    @SuppressLint("NonConstantResourceId")
    private void onDeleteOptionSelected(RadioGroup deleteOptions, AlertDialog dialog, int min, int max, EditText endFrameEt, View v) {
        // Each case matches one radio button; with none checked the id is -1, no case runs and the
        // dialog stays open.
        switch (deleteOptions.getCheckedRadioButtonId()) {
            case R.id.this_frame_only_rb: /* Delete only this frame */
                dialog.dismiss();
                /* Delete selected index frame from storage and list */
                deleteFrameFiles(frames, min, min);
                frames.remove(min);
                frameAdapter.notifyItemRemoved(min);
                frameAdapter.notifyItemRangeChanged(min, max);
                break;
            case R.id.from_this_frame_to_end_rb:
                dialog.dismiss();
                /* Delete selected frame and all frames to end */
                deleteFrameFiles(frames, min, max);
                // Removing from the highest index down keeps the lower indices still to be removed
                // in place.
                for (int i = max; i >= min; i--) frames.remove(frames.get(i));
                /* Show result */
                frameAdapter.notifyItemRangeRemoved(min, max - min + 1);
                break;
            case R.id.from_this_frame_to_rb:
                String input = endFrameEt.getText().toString().trim();
                // Empty, signed or non-digit text is rejected with a toast and the dialog stays
                // open.
                if (TextUtils.isEmpty(input) || !TextUtils.isDigitsOnly(input)) {
                    storage.showToastResource(R.string.invalid_input);
                    break;
                }
                int end = Integer.parseInt(input);
                // Example: tapping frame 2 with last index 5 accepts 2 to 5; 2 deletes only frame
                // 2, while 5 deletes frames 2 through 5.
                if (end < min || end > max) {
                    storage.showToastResource(R.string.out_of_range_input);
                    break;
                }
                dialog.dismiss();
                deleteFrameFiles(frames, min, end);

                for (int i = end; i >= min; i--) frames.remove(frames.get(i));
                /* Show result */
                frameAdapter.notifyItemRangeRemoved(min, end - min + 1);
                frameAdapter.notifyItemRangeChanged(min, frames.size() - min);
                break;
            case R.id.all_frames_rb:
                dialog.dismiss();
                /* Delete all frames */
                deleteFrameFiles(frames, 1, max);
                for (int i = max; i >= 1; i--) frames.remove(frames.get(i));
                frameAdapter.notifyItemRangeRemoved(1, max);
                break;
        }
    }

    private void onAddOptionSelected(DialogInterface dialogInterface, int optionIndex) {
        if (optionIndex == 0) {
            //Open the image gallery.
            launchImageChooser();
        } else {
            // The editor gets only the bare file name, while currentFramePath holds the full path
            // under frameDir that onEditResult assigns.
            String frameName = timestampFileName();
            currentFramePath = frameDir + frameName;
            Log.d("==============", currentFramePath);
            /* Open the editor */
            Intent intent = new Intent(activity, StickerManagerActivity.class);
            intent.putExtra("launchType", 3);
            intent.putExtra("frameName", frameName);
            editLauncher.launch(intent);
        }
    }

    private void onEditResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            // The path is replaced in the existing item, so the frame keeps its place in the list.
            FrameItem frame = frames.get(selectedIndex);
            frame.path = currentFramePath;
            frameAdapter.updateFrames(frames, selectedIndex);
        }
    }

    private void convertToSticker() {
        // Input is storage's temp image path and output is currentFramePath, so currentFramePath
        // must be set before this runs.
        FFmpegKit.executeWithArguments(buildStickerArgs(storage.getTempImagePath(), currentFramePath));
    }

    /**
     * Renames the frames to frame_001.png, frame_002.png and so on in list order, so FFmpeg's
     * numbered input pattern reads them in display order. It then encodes a 12 fps GIF and
     * converts that GIF into the pack's WebP sticker, and returns RESULT_OK so the pack records it.
     * Errors are only printed.
     */
    private void exportGif() {
        try {
            String gifPath = storage.getTempDirectory() + "output.gif";
            String imagePath = storage.getFramesDirectory() + "frame_%03d.png";
            String palettePath = storage.getTempDirectory() + "palette.png";
            File frameFile;
            // Starting at 1 skips the placeholder, so list index i becomes frame number i and the
            // first real frame is frame_001.png; Locale.ENGLISH keeps the digits ASCII so the
            // names match the pattern FFmpeg expands.
            for (int i = 1; i < frames.size(); i++) {
                String src = frames.get(i).path;
                String dest = String.format(Locale.ENGLISH, imagePath, i);
                frameFile = new File(src);
                frameFile.renameTo(new File(dest));
            }
            //frame rate is the number of frames per second
            FFmpegKit.executeWithArguments(buildPaletteGifArgs(imagePath, palettePath, gifPath));
            //build the webp sticker at the GIF's frame rate
            String stickerFilePath = storage.getSubdirectoryPath(packIdentifier) + stickerName + ".webp";
            FFmpegKit.executeWithArguments(buildWebpArgs(gifPath, stickerFilePath));
            // setResult and finish are posted to the UI thread because this method runs on the
            // export thread.
            runOnUiThread(() -> { setResult(RESULT_OK); finish(); });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* The positive button gets its own click listener after the dialog is shown */
    private static void noOp(DialogInterface dialogInterface, int which) {
    }

    private static void dismissDialog(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }

    private static void logFFmpegOutput(com.arthenica.ffmpegkit.Log log) {
        Log.d("=====================", log.getMessage());
    }

    private void initialize() {
        appContext = getApplicationContext();
        activity = this;
        storage = new StorageHelper(appContext);
        setupToolbar();
        // The placeholder is added before the adapter is built, so it is the first row.
        frames.add(new FrameItem(1, "", 0));
        frameDir = storage.getFramesDirectory();
        // The frames directory is passed to deleteDirectory at start and its path fetched again
        // afterwards; new frame files are written under frameDir.
        storage.deleteDirectory(frameDir);
        frameDir = storage.getFramesDirectory();
        // Every FFmpeg log line is routed through onFFmpegLog to the debug log.
        FFmpegKitConfig.enableLogCallback(this::onFFmpegLog);
        Bundle data = getIntent().getExtras();
        // Requires the "identifier" and "newStickerName" extras; they name the pack subdirectory
        // and the .webp file that exportGif writes.
        packIdentifier = data.getString("identifier");
        stickerName = data.getString("newStickerName");
        setupFrameList();
        // Launchers are registered during onCreate, as the Activity Result API requires
        // registration before the activity is started.
        editLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), this::onEditResult);
        cropLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), this::onCropResult);
        galleryLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), this::onGalleryResult);
    }

    private void onFFmpegLog(com.arthenica.ffmpegkit.Log log) {
        // The log callback may arrive off the main thread, so logging is posted to the UI thread.
        runOnUiThread(() -> logFFmpegOutput(log));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_custom_gif);
        initialize();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.erase_activity_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save) { /* Toolbar save clicked */
            // Without storage permission only the dialog is shown; nothing is exported until save
            // is tapped again.
            if (!storage.hasStoragePermission(activity)) { /* Ask for permission */
                storage.showStoragePermissionDialog(activity);
            } else {
                /* Start the export process */
                Thread exportThread = new Thread(this::exportGif);
                exportThread.start();
            }
        } else  /* App bar actions */
            onBackPressed();
        return super.onOptionsItemSelected(item);
    }
}
