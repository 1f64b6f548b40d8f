/*
 * Runs the sticker editor screen, where the user builds one sticker image from pictures taken or
 * picked, text, emoji and clipart laid out on a StickerView. Tool buttons open menus on a stacked
 * custom toolbar. Most edits push a "before" value once per sticker and kind of change, then push
 * the new value and add an entry to StickerHistory, which feeds the undo and redo buttons. Crop
 * and background removal write the selected bitmap to a temporary PNG, start another activity, and
 * swap in the returned image in onActivityResult. pendingAction remembers which slider menu is
 * open, so it can be rebuilt when the selection changes. Saving renders the view to files and,
 * depending on launchType, inserts or updates a row in the "stickers" table.
 */
package ir.dorrevo.stickersaz;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.xiaopo.flying.sticker.StickerView;

import sticker.DrawableSticker;
import sticker.HistoryListener;
import sticker.Sticker;
import sticker.StickerHistory;
import sticker.TextSticker;

import ir.dorrevo.stickersaz.bgremove.AutoBgRemoveActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Every tool handler works on stickerView.getCurrentSticker() and shows a toast when no sticker,
 * or no text sticker, is selected.
 */
public class StickerManagerActivity extends AppCompatActivity {
    /**
     * Custom toolbar that keeps a stack of menu rows: pushView shows a menu and popView goes back
     * one level.
     */
    private CustomToolBar toolbar;
    /**
     * Menus built on demand. Text, alignment, font and both color menus are built once and reused;
     * the opacity and stroke slider menus are rebuilt on each open so they start at the current
     * sticker's value.
     */
    private ViewGroup mainMenu, textMenu, alignmentMenu,
            opacityMenu, fontMenu,textColorMenu,
            strokeColorMenu, strokeWidthMenu,strokeOpacityMenu;
    /**
     * INITIAL_SIZE is the requested width and height for loadScaledBitmap when a picked image is
     * added. The request codes tell onActivityResult which flow returned, and the cutout code is
     * the CutOut library's own constant.
     */
    private static final int INITIAL_SIZE = 400,
            CAMERA_REQUEST_CODE = 1,
            CROP_REQUEST_CODE = 2,
            API_REQUEST_CODE = 3,
            CUTOUT_REQUEST_CODE = com.github.gabrielbb.cutout.CutOut.CUTOUT_ACTIVITY_REQUEST_CODE;
    /**
     * Values of the "launchType" intent extra. A missing extra is read as LAUNCH_FROM_LIBRARY.
     */
    private static final int LAUNCH_FROM_LIBRARY = 1,
            LAUNCH_FROM_SIZED_STICKER_ADAPTER = 2,
            LAUNCH_TO_EDIT_SIZED_STICKER_OVERLAY = 3;
    // What saveSticker returns when the sticker files could not be written
    private static final long SAVE_FAILED = -2;
    // Menu to reopen when another sticker gets selected
    private static final int MENU_NOT_CREATED = -1,
            MENU_UI_OPACITY = 1,
            MENU_UI_STROKE_WIDTH = 2,
            MENU_UI_STROKE_OPACITY = 3;
    /**
     * Slider maximums: 255 is the full range of an 8-bit alpha value, and stroke width runs from 0
     * to 40.
     */
    private static final int MAX_ALPHA = 255,
            MAX_STROKE_WIDTH = 40;
    // History keys recorded for each kind of sticker change
    private static final int STICKER_UI_ADD = 1,
            STICKER_UI_DELETE = 3,
            STICKER_UI_MOVE = 4,
            STICKER_UI_COLOR = 5,
            STICKER_UI_SIZE = 6,
            STICKER_UI_FONT = 7,
            STICKER_UI_TXT_BSE = 8,
            STICKER_UI_FLIP_VERTICAL = 9,
            STICKER_UI_FLIP_HORIZONTAL = 10,
            STICKER_UI_ARRANGE = 11,
            STICKER_UI_OPACITY = 12,
            STICKER_UI_WIDTH_STROKE = 13,
            STICKER_UI_COLOR_STROKE = 14,
            STICKER_UI_ALPHA_STROKE = 15;
    private StickerView stickerView;
    /**
     * Last text sticker a text tool acted on. The edit-text dialog's callback uses this field, not
     * the current selection.
     */
    private TextSticker textSticker;
    private ImageView copyIcon, redoIcon, undoIcon, deleteIcon, lockIcon;
    /**
     * Copied from the edited sticker; when true, saveSticker resets isAddedToTelegram to 0 in that
     * sticker's row.
     */
    private boolean addedToTelegram;
    /**
     * Which slider menu is open, as one of the MENU_* values, or MENU_NOT_CREATED when none is
     * open.
     */
    private int pendingAction = MENU_NOT_CREATED;
    /**
     * Output location handed to camera apps. onActivityResult reads the photo from here, because a
     * capture result may carry no data URI.
     */
    private Uri cameraImageUri = null;
    /**
     * Target file names for saving. From the library, name "s1" gives "s1.png" and "s1.webp". When
     * editing an existing "s1.webp", the PNG name becomes "s1.png". frameName is used only in the
     * overlay launch mode.
     */
    private String pngFileName, webpFileName, fileName, frameName;
    /**
     * Row id of the sticker being edited, used only in LAUNCH_FROM_SIZED_STICKER_ADAPTER mode.
     */
    private long stickerId;
    private StorageHelper storage;
    private Context context;
    private StickerPack stickerPack;
    private SQLiteDatabase database;
    private Activity activity;
    private StickerHistory history;
    /**
     * Chosen in initialize from the intent. It sets which files saveSticker writes and whether it
     * inserts or updates a database row.
     */
    private int launchType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sticker_manager);
        // All views, listeners and launch-mode state are set up here, after setContentView,
        // because initialize looks up views by id.
        initialize();
    }
    private void onBringForwardClick(View view) {
        bringForward();

    }
    private void onCopyClick(View view) {
        Sticker lastSelectedSticker = stickerView.getCurrentSticker();
        if (lastSelectedSticker != null) {
            // The copy gets its own drawable through the constant state, and mutate() keeps later
            // changes to the copy from reaching the original's drawable.
            Drawable drawable = Objects.requireNonNull(lastSelectedSticker.getDrawable().getConstantState()).newDrawable().mutate();
            Sticker newSticker;
            if (lastSelectedSticker instanceof TextSticker) {
                TextSticker textSticker = (TextSticker) lastSelectedSticker;

                // A text copy gets its text and is sized to fit before it is added. Its size,
                // colors, typeface and stroke are copied after addSticker.
                newSticker = new TextSticker(context, drawable);
                ((TextSticker) newSticker).setText(
                        textSticker.getText());

                ((TextSticker) newSticker).resizeText();

                // Adding goes through StickerView, so onStickerAdded records the copy in history
                // like any other new sticker.
                stickerView.addSticker(newSticker);
                ((TextSticker) newSticker).setTextSize(
                        textSticker.getTextSize());
                ((TextSticker) newSticker).setAlpha(
                        textSticker.getAlpha());
                ((TextSticker) newSticker).setTextColor(
                        textSticker.getTextColor());
                ((TextSticker) newSticker).setTypeface(
                        textSticker.getTypeface());
                ((TextSticker) newSticker).setStrokeWidth(
                        textSticker.getStrokeWidth());
                ((TextSticker) newSticker).setStrokeColor(
                        textSticker.getStrokeColor());
                ((TextSticker) newSticker).setStrokeAlpha(
                        textSticker.getStrokeAlpha());
            } else {
                newSticker = new DrawableSticker(drawable);
                stickerView.addSticker(newSticker);
            }
            // Copying the matrix puts the copy at the same position, scale and rotation as the
            // original, directly on top of it.
            newSticker.setMatrix(lastSelectedSticker.getMatrix());
            stickerView.invalidate();
        } else {
            storage.showToastResource(R.string.no_item_selected);
        }

    }
    private void onClipartClick(View view) {
        showClipartDialog();
    }
    private void onRedoClick(View view) {
        history.redo();
    }
    /**
     * The dialog cannot be dismissed by tapping outside. Only "confirm" clears the view; "decline"
     * cancels the dialog.
     */
    private void showRemoveAllDialog(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(
                        R.string.confirm)
                .setMessage(
                        R.string.remove_all_stickers_msg)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm,
                        (dialog, which) -> onRemoveAllConfirmed(dialog, which))
                .setNegativeButton(
                        R.string.decline,
                        (dialog, which) -> dismissDialog(dialog, which));
        builder.show();
    }
    private void onRemoveAllConfirmed(DialogInterface dialog, int which) {
        stickerView.removeAllStickers();
    }
    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }
    private void onEmojiClick(View view) {
        showEmojiDialog();
    }
    private void onEditTextClick(View view) {
        showEditTextDialog();
    }
    private void onTextClick(View view) {
        createTextMenu();
        toolbar.pushView(textMenu);
    }
    private void onSendBackwardClick(View view) {
        sendBackward();

    }
    private void onLockClick(View view) {
        if (stickerView.getCurrentSticker() != null) {
            // Toggles the selected sticker's unlocked flag. updateIcons lets the view refresh the
            // handle icons it draws for that sticker, and the toolbar lock icon follows the new
            // state.
            stickerView.getCurrentSticker().setUnlocked(
                    !stickerView.getCurrentSticker().isUnlocked());
            stickerView.updateIcons();
            stickerView.invalidate();
            updateLockIcon();
        } else {
            storage.showToastResource(
                    R.string.no_item_selected);
        }

    }
    private void onTextFontClick(View view) {
        createFontMenu();
        toolbar.pushView(fontMenu);
    }
    private void onUndoClick(View view) {
        history.undo();
    }
    private void onAddTextClick(View view) {
        showAddTextDialog();
    }
    private void onTextColorClick(View view) {
        createTextColorMenu();
        toolbar.pushView(textColorMenu);
    }
    private void onTextSizeIncrementClick(View view) {
        changeTextSize(+3);
    }
    private void onTextStrokeOpacityClick(View view) {
        // pendingAction is set before the menu opens, so a selection change can rebuild this same
        // menu. When the selection is not a text sticker, the flag is cleared.
        if (stickerView.getCurrentSticker() != null && stickerView.getCurrentSticker() instanceof TextSticker) {
            pendingAction = MENU_UI_STROKE_OPACITY;
            showStrokeOpacityMenu();
        } else {
            pendingAction = MENU_NOT_CREATED;
            storage.showToastResource(
                    R.string.no_text_item_selected);
        }

    }
    private void onFlipHorizontalClick(View view) {
        flipHorizontally();
    }
    private void onTextStrokeColorClick(View view) {
        createStrokeColorMenu();
        toolbar.pushView(strokeColorMenu);
    }
    private void onTextStrokeClick(View view) {
        openStrokeWidthMenu();
    }
    private void onFlipVerticalClick(View view) {
        flipVertically();
    }
    private void onTextSizeDecrementClick(View view) {
        changeTextSize(-3);
    }
    private void onOpacityClick(View view) {
        if (stickerView.getCurrentSticker() != null) {
            pendingAction = MENU_UI_OPACITY;
            showOpacityMenu();
        } else {
            storage.showToastResource(
                    R.string.no_item_selected);
        }
    }
    private void onImageClick(View view) {
        launchImagePicker();
    }
    private void onCropClick(View view) {
        startCropFlow();
    }
    private void onBgRemoveClick(View view) {
        showBgRemoveMenu();
    }
    private void onAlignmentClick(View view) {
        createAlignmentMenu();
        toolbar.pushView(alignmentMenu);
    }

    /**
     * Reads the installed system WebView package's versionCode and compares it with a fixed
     * minimum. If the package is not installed, the method returns false.
     */
    private boolean isWebViewUpToDate() {
        boolean isUpToDate=false;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com.google.android.webview", 0);
            isUpToDate=packageInfo.versionCode>=432418103;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return isUpToDate;
    }

    private void updateUndoIcon(boolean isEnabled) {

        undoIcon.setImageResource(
                isEnabled ? R.drawable.ic_undo_black_48dp : R.drawable.ic_undo_black_48dp_disabled);
    }
    private void updateRedoIcon(boolean isEnabled) {
        redoIcon.setImageResource(
                isEnabled ? R.drawable.ic_redo_black_48dp : R.drawable.ic_redo_black_48dp_disabled);
    }
    /**
     * Must be called only while a sticker is selected; requireNonNull throws otherwise. An
     * unlocked sticker shows the open-lock icon.
     */
    private void updateLockIcon() {
        boolean isUnlocked = Objects
                .requireNonNull(stickerView.getCurrentSticker())
                .isUnlocked();
        lockIcon.setImageResource(
                isUnlocked ? R.drawable.ic_lock_open_black_48dp
                        : R.drawable.ic_lock_outline_black_48dp);
    }
    /**
     * The old typeface is pushed once per sticker, as the baseline. Then the new typeface is
     * applied, the text is resized to fit it, the new value is pushed, and one STICKER_UI_FONT
     * history entry is added.
     */
    private void applyFont(Typeface typeface) {
        if (stickerView.getCurrentSticker() != null
                && stickerView.getCurrentSticker() instanceof TextSticker) {
            textSticker = (TextSticker) stickerView.getCurrentSticker();
            if (!textSticker.isStateSaved(
                    STICKER_UI_FONT)) {
                textSticker.markStateSaved(
                        STICKER_UI_FONT);
                textSticker.pushTypeface(
                        textSticker.getTypeface());
            }
            textSticker.setTypeface(typeface);
            textSticker.resizeText();
            stickerView.invalidate();
            // The new value is pushed after the baseline, so history holds both the state before
            // the first font change and each later font.
            textSticker.pushTypeface(typeface);
            history.addOperation(
                    stickerView.getCurrentSticker(),
                    STICKER_UI_FONT);
        } else {
            storage.showToastResource(
                    R.string.no_text_item_selected);
        }
    }
    /**
     * Steps the text size by sizeChange. For example, a size of 20 with the +3 button becomes 23,
     * and the −3 button then brings it back to 20. Each step adds one history entry. The value is
     * not clamped here.
     */
    private void changeTextSize(float sizeChange) {
        if (stickerView.getCurrentSticker() != null
                && stickerView.getCurrentSticker() instanceof TextSticker) {
            textSticker = (TextSticker) stickerView.getCurrentSticker();
            if (!textSticker.isStateSaved(
                    STICKER_UI_SIZE)) {
                textSticker.markStateSaved(
                        STICKER_UI_SIZE);
                textSticker.pushTextSize(
                        textSticker.getTextSize());
            }
            float textSize = textSticker.getTextSize() + sizeChange;
            textSticker.setTextSize(textSize);
            textSticker.resizeText();
            stickerView.invalidate();
            textSticker.pushTextSize(textSize);
            history.addOperation(
                    textSticker,
                    STICKER_UI_SIZE);
        } else {
            storage.showToastResource(
                    R.string.no_text_item_selected);
        }
    }
    /**
     * The sticker's stack index is pushed once as a baseline. It is pushed again, with a history
     * entry, only when stickerView.sendBackward() returns true. A false return, such as when the
     * view reports no move, leaves history unchanged.
     */
    private void sendBackward() {
        Sticker sticker = stickerView.getCurrentSticker();
        if (sticker != null) {
            if (!sticker.isStateSaved(STICKER_UI_ARRANGE)) {
                sticker.pushStickerIndex(stickerView.getStickerIndex(sticker));
                sticker.markStateSaved(STICKER_UI_ARRANGE);
            }
            if (stickerView.sendBackward()) {
                history.addOperation(sticker, STICKER_UI_ARRANGE);
                sticker.pushStickerIndex(stickerView.getStickerIndex(sticker));
            }
        } else {
            storage.showToastResource(
                    R.string.no_item_selected);
        }
    }
    /**
     * Mirror of sendBackward, using stickerView.bringForward(). History is updated only when the
     * view reports the sticker moved.
     */
    private void bringForward() {
        Sticker sticker = stickerView.getCurrentSticker();
        if (sticker != null) {
            if (!sticker.isStateSaved(STICKER_UI_ARRANGE)) {
                sticker.pushStickerIndex(stickerView.getStickerIndex(sticker));
                sticker.markStateSaved(STICKER_UI_ARRANGE);
            }
            if (stickerView.bringForward()) {
                history.addOperation(sticker, STICKER_UI_ARRANGE);
                sticker.pushStickerIndex(stickerView.getStickerIndex(sticker));
            }
        } else {
            storage.showToastResource(
                    R.string.no_item_selected);
        }
    }
    /**
     * The flip constant is pushed before and after the flip, and each flip adds a
     * STICKER_UI_FLIP_HORIZONTAL entry. Two flips in a row return the sticker to its original
     * orientation, with two entries.
     */
    private void flipHorizontally() {
        Sticker sticker = stickerView.getCurrentSticker();
        if (sticker != null) {
            if (!sticker.isStateSaved(STICKER_UI_FLIP_HORIZONTAL)) {
                sticker.pushHorizontalFlip(StickerView.FLIP_HORIZONTALLY);
                sticker.markStateSaved(STICKER_UI_FLIP_HORIZONTAL);
            }
            stickerView.flipCurrentSticker(StickerView.FLIP_HORIZONTALLY);
            sticker.pushHorizontalFlip(StickerView.FLIP_HORIZONTALLY);
            history.addOperation(sticker, STICKER_UI_FLIP_HORIZONTAL);
        } else {
            storage.showToastResource(
                    R.string.no_item_selected);
        }
    }
    /**
     * Same pattern as flipHorizontally, with the vertical constant and STICKER_UI_FLIP_VERTICAL.
     */
    private void flipVertically() {
        Sticker sticker = stickerView.getCurrentSticker();
        if (sticker != null) {
            if (!sticker.isStateSaved(STICKER_UI_FLIP_VERTICAL)) {
                sticker.pushVerticalFlip(StickerView.FLIP_VERTICALLY);
                sticker.markStateSaved(STICKER_UI_FLIP_VERTICAL);
            }
            stickerView.flipCurrentSticker(StickerView.FLIP_VERTICALLY);
            sticker.pushVerticalFlip(StickerView.FLIP_VERTICALLY);
            history.addOperation(sticker, STICKER_UI_FLIP_VERTICAL);
        } else {
            storage.showToastResource(
                    R.string.no_item_selected);
        }
    }
    /**
     * Also called from onCurrentStickerChanged to rebuild the menu for a newly selected sticker. A
     * non-text selection clears pendingAction.
     */
    private void openStrokeWidthMenu() {
        pendingAction = MENU_UI_STROKE_WIDTH;
        if (stickerView.getCurrentSticker() != null
                && stickerView.getCurrentSticker() instanceof TextSticker) {
            showStrokeWidthMenu();
        } else {
            pendingAction = MENU_NOT_CREATED;
            storage.showToastResource(
                    R.string.no_text_item_selected);
        }
    }
    /**
     * Writes the selected sticker's bitmap to the temporary PNG on a background thread while a
     * non-cancelable progress dialog shows. On the main thread it then opens CropActivity with
     * that file's URI. The CROP_REQUEST_CODE result reloads the same temporary path.
     */
    private void startCropFlow() {
        if (stickerView.getCurrentSticker() != null) {
            // The bitmap is read on the UI thread before the task starts. Only the file write runs
            // in doInBackground.
            Bitmap bitmap = ((BitmapDrawable) stickerView.getCurrentSticker().getDrawable()).getBitmap();
            ProgressDialog progress = new ProgressDialog(activity);
            progress.setMessage(getString(R.string.bitmap_decode_msg));
            progress.setCancelable(false);

            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    try {
                        storage.saveTempPng(bitmap);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    progress.show();
                }

                @Override
                protected void onPostExecute(Void v) {
                    super.onPostExecute(v);
                    progress.dismiss();
                    Uri uri = Uri.fromFile(new File(storage.getTempImagePath()));
                    openCropActivity(uri.toString());
                }
            }.execute();
        } else {
            storage.showToastResource(
                    R.string.no_item_selected);
        }
    }
    /**
     * Same temporary-PNG step as startCropFlow, then starts the CutOut library's editor with its
     * crop step turned off. The result returns under CUTOUT_REQUEST_CODE.
     */
    private void startCutoutRemoval() {
        Bitmap bitmap = ((BitmapDrawable) stickerView.getCurrentSticker().getDrawable()).getBitmap();
        ProgressDialog progress = new ProgressDialog(activity);
        progress.setMessage(getString(R.string.bitmap_decode_msg));
        progress.setCancelable(false);

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    storage.saveTempPng(bitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progress.show();
            }

            @Override
            protected void onPostExecute(Void v) {
                super.onPostExecute(v);
                progress.dismiss();
                Uri uri = Uri.fromFile(new File(storage.getTempImagePath()));
                com.github.gabrielbb.cutout.CutOut
                        .activity()
                        .noCrop()
                        .src(uri)
                        .start(activity);
            }
        }.execute();
    }
    /**
     * The path travels as a string in the "uri" extra. The result is matched by CROP_REQUEST_CODE.
     */
    private void openCropActivity(String path) {
        Intent intent = new Intent(activity, CropActivity.class);
        intent.putExtra("uri", path);
        startActivityForResult(intent, CROP_REQUEST_CODE);
    }
    /**
     * Builds one chooser: an ACTION_PICK gallery intent for any image type, plus one capture
     * intent for each camera app found. Each capture intent is pinned to its app's component and
     * told to write to cameraImageUri.
     */
    private void launchImagePicker() {
        // The FileProvider authority is this app's package name plus ".provider". Every capture
        // writes to temp.jpeg in the temporary directory, replacing the previous photo.
        cameraImageUri = FileProvider.getUriForFile(activity, getPackageName() + ".provider", new File(storage.getTempDirectory(), "temp.jpeg"));
        List<Intent> cameraIntents = new ArrayList<>();
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        List<ResolveInfo> listCam = getPackageManager().queryIntentActivities(captureIntent, 0);

        // If no camera app is installed, the list is empty and the chooser offers only the
        // gallery.
        for (ResolveInfo res : listCam) {
            String packageName = res.activityInfo.packageName;
            final Intent intent = new Intent(captureIntent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(packageName);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
            cameraIntents.add(intent);
        }
        Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_PICK);
        Intent chooserIntent = Intent.createChooser(galleryIntent, getString(R.string.select_image));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[cameraIntents.size()]));
        startActivityForResult(chooserIntent, CAMERA_REQUEST_CODE);
    }
    /**
     * Decodes the image twice. The first pass, with inJustDecodeBounds, reads only the dimensions.
     * The second decodes at the sample size computed from them, so large photos are never loaded
     * at full size.
     */
    public Bitmap loadScaledBitmap(Uri uri, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream imageStream = null;
        try {
            imageStream = getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // The bounds pass reads the stream, so the stream is closed and the URI opened again for
        // the real decode.
        BitmapFactory.decodeStream(imageStream, null, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        try {
            if (imageStream != null) {
                imageStream.close();
            }
            imageStream = getContentResolver().openInputStream(uri);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Bitmap bitmap = BitmapFactory.decodeStream(imageStream, null, options);
        try {
            if (imageStream != null) {
                imageStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }
    /**
     * Returns the largest power of two that keeps both halved dimensions at or above the request.
     * For a 1600×1200 image at 400×400: half is 800×600, and 800/1=800 and 600/1=600 are both
     * ≥400, so the result becomes 2. At 2, 600/2=300 is <400, so the loop stops and the image
     * decodes at 800×600. An image within the request, such as 300×300, keeps 1.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (width > reqWidth || height > reqHeight) {
            final int halfWidth = width / 2;
            final int halfHeight = height / 2;
            while ((halfWidth / inSampleSize) >= reqWidth && (halfHeight / inSampleSize) >= reqHeight) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }
    /**
     * Adds a picked or captured image as a new drawable sticker, with the source URI stored on it.
     */
    private void addStickerFromUri(Uri uri) {
        Bitmap finalBitmap = loadScaledBitmap(uri, INITIAL_SIZE, INITIAL_SIZE);
        Drawable drawable = new BitmapDrawable(getResources(), finalBitmap);
        Sticker sticker = new DrawableSticker(drawable);
        sticker.setUri(uri);
        stickerView.addSticker(sticker);
    }
    /**
     * Used for emoji files chosen in EmojiDialog. The file is decoded as-is, without scaling.
     */
    private void addStickerFromFile(File file) {
        Drawable drawable = Drawable.createFromPath(file.getAbsolutePath());
        Sticker sticker = new DrawableSticker(drawable);
        stickerView.addSticker(sticker);
    }
    private void showEmojiDialog() {
        EmojiDialog emojiDialog = new EmojiDialog(activity, R.style.CustomDialog);
        emojiDialog.setListener(file -> addStickerFromFile(file));
        emojiDialog.show();
    }
    private void showAddTextDialog() {
        TextEditorDialog textEditorDialog = new TextEditorDialog(activity, R.style.CustomDialog);
        textEditorDialog.setListener(text -> {
                    onAddTextConfirmed(textEditorDialog, text);
                }
        );
        textEditorDialog.show();
    }
    /**
     * Text that is empty after trimming, such as "   ", only shows a toast and leaves the dialog
     * open. Valid text closes the dialog and adds a black text sticker sized to fit its text.
     */
    private void onAddTextConfirmed(TextEditorDialog textEditorDialog, String text) {
        if (!text.trim().isEmpty()) {
            textEditorDialog.dismiss();
            TextSticker textSticker = new TextSticker(context);
            textSticker.setText(text);
            textSticker.setTextColor(Color.BLACK);
            textSticker.resizeText();
            stickerView.addSticker(textSticker);
        } else {
            storage.showToastResource(
                    R.string.add_some_text);
        }
    }
    /**
     * Remembers the selected text sticker in the textSticker field, then fills the dialog with
     * that sticker's current text after show() is called.
     */
    private void showEditTextDialog() {
        if (stickerView.getCurrentSticker() != null
                && stickerView.getCurrentSticker() instanceof TextSticker) {
            textSticker = (TextSticker) stickerView.getCurrentSticker();
            TextEditorDialog textEditorDialog = new TextEditorDialog(activity, R.style.CustomDialog);

            textEditorDialog.setListener(text -> {
                        onEditTextConfirmed(textEditorDialog, text);
                    }
            );

            textEditorDialog.show();
            textEditorDialog.setText(
                    textSticker.getText());

        } else {
            storage.showToastResource(
                    R.string.no_text_item_selected);
        }
    }
    /**
     * Same baseline-then-new push as the other text edits, under STICKER_UI_TXT_BSE. Blank text is
     * refused and the dialog stays open.
     */
    private void onEditTextConfirmed(TextEditorDialog textEditorDialog, String text) {
        if (!text.trim().isEmpty()) {
            textEditorDialog.dismiss();
            if (!textSticker.isStateSaved(
                    STICKER_UI_TXT_BSE)) {
                textSticker.markStateSaved(
                        STICKER_UI_TXT_BSE);
                textSticker.pushText(
                        textSticker.getText());
            }
            textSticker.setText(text);
            textSticker.resizeText();
            stickerView.invalidate();
            textSticker.pushText(text);
            history.addOperation(
                    textSticker,
                    STICKER_UI_TXT_BSE);
        } else {
            storage.showToastResource(
                    R.string.add_some_text);
        }
    }
    private void showClipartDialog() {
        new ClipartDialog(activity, R.style.CustomDialog,
                bitmap -> addStickerFromBitmap(bitmap))
                .show();
    }
    private void addStickerFromBitmap(Bitmap bitmap) {
        stickerView.addSticker(new DrawableSticker(new BitmapDrawable(getResources(), bitmap)));
    }
    /**
     * Built only on first use. The row is then replaced by its scrollable wrapper, so later
     * pushView calls show the wrapper.
     */
    private void createTextMenu() {
        if (textMenu == null) {
            textMenu = toolbar.createRow();

            toolbar.addIconButton(textMenu, R.drawable.ic_add_text_black_48dp, R.string.add_text,
                    view -> onAddTextClick(view));

            toolbar.addIconButton(textMenu, R.drawable.ic_text_edit_black_48dp, R.string.edit_text,
                    view -> onEditTextClick(view));

            toolbar.addIconButton(textMenu, R.drawable.ic_font_typeface_black_48dp, R.string.text_font,
                    view -> onTextFontClick(view));

            toolbar.addIconButton(textMenu, R.drawable.ic_text_color_black_48dp, R.string.text_color,
                    view -> onTextColorClick(view));

            toolbar.addIconButton(textMenu, R.drawable.ic_text_stroke_width_black_48dp, R.string.text_stroke,
                    view -> onTextStrokeClick(view));

            toolbar.addIconButton(textMenu, R.drawable.ic_text_stroke_color_black_48dp, R.string.text_stroke_color,
                    view -> onTextStrokeColorClick(view));

            toolbar.addIconButton(textMenu, R.drawable.ic_opacity_black_48dp, R.string.text_stroke_opacity,
                    view -> onTextStrokeOpacityClick(view));

            toolbar.addIconButton(textMenu, R.drawable.ic_text_size_increment_black_48dp, R.string.text_size_increment,
                    view -> onTextSizeIncrementClick(view));

            toolbar.addIconButton(textMenu, R.drawable.ic_text_size_decrement_black_48dp, R.string.text_size_decrement,
                    view -> onTextSizeDecrementClick(view));

            textMenu = toolbar.wrapScrollable(textMenu);
        }
    }
    /**
     * Palettes are built once. Each tap applies the color to whatever text sticker is selected at
     * that moment.
     */
    private void createTextColorMenu() {
        if (textColorMenu == null) {
            textColorMenu = toolbar.createColorPalette(R.string.text_color,
                    color -> applyTextColor(color));
        }
    }
    private void createStrokeColorMenu() {
        if (strokeColorMenu == null) {
            strokeColorMenu = toolbar.createColorPalette(R.string.stroke_color,
                    color -> applyStrokeColor(color));

        }
    }
    /**
     * Built once and not wrapped for scrolling, unlike the text and main menus.
     */
    private void createAlignmentMenu() {
        if (alignmentMenu == null) {
            alignmentMenu = toolbar.createRow();

            toolbar.addIconButton(alignmentMenu, R.drawable.ic_flip_horizontally_black_48dp, R.string.flip_vertically,
                    view -> onFlipVerticalClick(view));

            toolbar.addIconButton(alignmentMenu, R.drawable.ic_flip_vertically_black_48dp, R.string.flip_horizontally,
                    view -> onFlipHorizontalClick(view));

            toolbar.addIconButton(alignmentMenu, R.drawable.ic_bring_forward_black_28dp, R.string.bring_forward,
                    view -> onBringForwardClick(view));

            toolbar.addIconButton(alignmentMenu, R.drawable.ic_send_backward_black_48dp, R.string.send_backward,
                    view -> onSendBackwardClick(view));

        }
    }
    /**
     * Each palette tap adds its own history entry under STICKER_UI_COLOR. The color before the
     * first change is pushed once as the baseline.
     */
    private void applyTextColor(int color) {
        if (stickerView.getCurrentSticker() != null
                && stickerView.getCurrentSticker() instanceof TextSticker) {
            textSticker = (TextSticker) stickerView.getCurrentSticker();
            if (!textSticker.isStateSaved(
                    STICKER_UI_COLOR)) {
                textSticker.markStateSaved(
                        STICKER_UI_COLOR);
                textSticker.pushTextColor(
                        textSticker.getTextColor());
            }
            textSticker.setTextColor(color);
            textSticker.pushTextColor(color);
            stickerView.invalidate();
            history.addOperation(
                    textSticker,
                    STICKER_UI_COLOR);
        } else {
            storage.showToastResource(
                    R.string.no_text_item_selected);
        }
    }
    /**
     * Same flow as applyTextColor, for the stroke color under STICKER_UI_COLOR_STROKE.
     */
    private void applyStrokeColor(int color) {
        if (stickerView.getCurrentSticker() != null
                && stickerView.getCurrentSticker() instanceof TextSticker) {
            textSticker = (TextSticker) stickerView.getCurrentSticker();
            if (!textSticker.isStateSaved(
                    STICKER_UI_COLOR_STROKE)) {
                textSticker.markStateSaved(
                        STICKER_UI_COLOR_STROKE);
                textSticker.pushStrokeColor(
                        textSticker.getStrokeColor());
            }
            textSticker.setStrokeColor(color);
            stickerView.invalidate();
            textSticker.pushStrokeColor(color);
            history.addOperation(
                    textSticker,
                    STICKER_UI_COLOR_STROKE);
        } else {
            storage.showToastResource(
                    R.string.no_text_item_selected);
        }
    }
    /**
     * The font picker calls applyFont with the chosen Typeface.
     */
    private void createFontMenu() {
        if (fontMenu == null) {
            fontMenu = toolbar.createFontPicker(typeface -> applyFont(typeface));
        }
    }
    /**
     * Requires a selected sticker; the callers check first. While the slider is dragged, alpha
     * changes live on screen. Only when the drag ends is the final value pushed and a single
     * STICKER_UI_OPACITY entry added. For example, dragging from 255 to 100 fires many progress
     * callbacks but records one entry holding 100.
     */
    private void showOpacityMenu() {
        Sticker sticker = stickerView.getCurrentSticker();

        opacityMenu = toolbar.createSeekBar(R.string.opacity, MAX_ALPHA, sticker.getAlpha(),
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Inside the callback, the baseline alpha is saved before the first
                        // setAlpha, while it still holds the pre-drag value.
                        if (!sticker.isStateSaved(
                                STICKER_UI_OPACITY)) {
                            sticker.pushAlpha(
                                    sticker.getAlpha());
                            sticker.markStateSaved(
                                    STICKER_UI_OPACITY);
                        }
                        sticker.setAlpha(progress);
                        stickerView.invalidate();
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                        sticker.pushAlpha(
                                seekBar.getProgress());
                        history.addOperation(
                                sticker,
                                STICKER_UI_OPACITY);
                    }
                }
        );

        toolbar.pushView(opacityMenu);
    }
    /**
     * Requires a text sticker to be selected; onTextStrokeOpacityClick checks this. The slider
     * starts at the sticker's stroke alpha and records one STICKER_UI_ALPHA_STROKE entry per drag.
     */
    private void showStrokeOpacityMenu() {
        textSticker = (TextSticker) stickerView.getCurrentSticker();
        strokeOpacityMenu = toolbar.createSeekBar(
                R.string.stroke_opacity,
                MAX_ALPHA,
                textSticker.getStrokeAlpha(),
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (!textSticker.isStateSaved(
                                STICKER_UI_ALPHA_STROKE)) {
                            textSticker.markStateSaved(
                                    STICKER_UI_ALPHA_STROKE);
                            textSticker.pushStrokeAlpha(
                                    textSticker.getStrokeAlpha());
                        }
                        textSticker.setStrokeAlpha(progress);
                        stickerView.invalidate();
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                        textSticker.pushStrokeAlpha(
                                seekBar.getProgress());
                        history.addOperation(
                                textSticker,
                                STICKER_UI_ALPHA_STROKE);
                    }
                }
        );
        toolbar.pushView(strokeOpacityMenu);
    }
    /**
     * The float stroke width is truncated to int for the slider's start position, for example 7.8
     * starts at 7. The slider range is 0 to MAX_STROKE_WIDTH, and one history entry is added when
     * a drag ends.
     */
    private void showStrokeWidthMenu() {
        if (
                stickerView.getCurrentSticker() != null &&
                        stickerView.getCurrentSticker() instanceof TextSticker)
        {
            textSticker = (TextSticker) stickerView.getCurrentSticker();
            strokeWidthMenu = toolbar.createSeekBar(
                    R.string.stroke_width,
                    MAX_STROKE_WIDTH,
                    (int) textSticker.getStrokeWidth(),

                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            if (!textSticker.isStateSaved(
                                    STICKER_UI_WIDTH_STROKE)) {
                                textSticker.markStateSaved(
                                        STICKER_UI_WIDTH_STROKE);
                                textSticker.pushStrokeWidth(
                                        textSticker.getStrokeWidth());
                            }
                            textSticker.setStrokeWidth(progress);
                            stickerView.invalidate();
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {

                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {

                            textSticker.pushStrokeWidth(
                                    seekBar.getProgress());
                            history.addOperation(
                                    textSticker,
                                    STICKER_UI_WIDTH_STROKE);

                        }
                    }
            );
            toolbar.pushView(strokeWidthMenu);
        } else {
            storage.showToastResource(
                    R.string.no_item_selected);

        }
    }
    /**
     * Offers three choices in this order: two automatic modes, which pass their list index on, and
     * the manual CutOut editor at index 2.
     */
    private void showBgRemoveMenu() {
        if (stickerView.getCurrentSticker() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.background_remove)
                            .setItems(new String[]{getString(R.string.bg_remove_automatic_online_1),
                            getString(R.string.bg_remove_automatic_online_2),
                            getString(R.string.bg_remove_manual),
                            },
                            (dialog, which) -> onBgRemoveOptionSelected(dialog,which));

            builder.create()
                            .show();
                            } else {
                storage.showToastResource(
                    R.string.no_item_selected);
        }
    }
    /**
     * The WebView version check gates all three choices. When it fails, only the update prompt
     * appears.
     */
    private void onBgRemoveOptionSelected(DialogInterface dialog, int which) {
        if(isWebViewUpToDate()) {
            switch (which) {
                case 0:
                // Indexes 0 and 1 both go to startAutoBgRemove, which forwards the index as the
                // "which" extra.
                case 1:startAutoBgRemove(which);
                    break;
                case 2:startCutoutRemoval();
                    break;
            }
        }else{
            showWebViewUpdateDialog();
        }
    }
    private void onWebViewDownloadClick(DialogInterface dialog, int which) {
        storage.openWebViewStorePage();
    }
    private static void dismissUpdateDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }
    /**
     * Non-cancelable prompt. "Download" asks StorageHelper to open the WebView store page;
     * "decline" just closes the dialog.
     */
    private void showWebViewUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(
                        R.string.update
                )
                .setMessage(
                        R.string.web_view_update_body
                )
                .setCancelable(false)
                .setPositiveButton(
                        R.string.download,
                        (dialog, which) -> onWebViewDownloadClick(dialog, which))
                .setNegativeButton(
                        R.string.decline,
                        (dialog, which) -> dismissUpdateDialog(dialog, which));
        builder.show();
    }
    /**
     * Writes the selected bitmap to the temporary PNG, then starts AutoBgRemoveActivity with that
     * file's URI and the chosen mode. On success, onActivityResult reloads the same temporary
     * path.
     */
    private void startAutoBgRemove(int which) {
        Bitmap bitmap = ((BitmapDrawable) stickerView.getCurrentSticker().getDrawable()).getBitmap();
        ProgressDialog progress = new ProgressDialog(activity);
        progress.setMessage(getString(R.string.bitmap_decode_msg));
        progress.setCancelable(false);

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    storage.saveTempPng(bitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progress.show();
            }

            @Override
            protected void onPostExecute(Void v) {
                super.onPostExecute(v);
                progress.dismiss();
                Uri uri = Uri.fromFile(new File(storage.getTempImagePath()));
                Intent intent = new Intent(StickerManagerActivity.this,AutoBgRemoveActivity.class);
                intent.putExtra("selectedImage",uri.toString());
                intent.putExtra("which",which);
                startActivityForResult(intent, API_REQUEST_CODE);
            }
        }.execute();
    }
    /**
     * Builds the top-level tool row and pushes it first, so it sits at the bottom of the toolbar's
     * menu stack.
     */
    private void createImageEditMenu() {
        mainMenu = toolbar.createRow();


        toolbar.addIconButton(mainMenu,R.drawable.ic_crop_original_black_48dp,
                R.string.image,
                view -> onImageClick(view));

        toolbar.addIconButton(mainMenu,R.drawable.ic_crop_black_48dp,
                R.string.crop,
                view -> onCropClick(view));
        toolbar.addIconButton(mainMenu,R.drawable.ic_magic_wand_48dp,
                R.string.bg_remove,
                view -> onBgRemoveClick(view));

        toolbar.addIconButton(mainMenu,R.drawable.ic_text_black_48dp,
                R.string.text,
                view -> onTextClick(view));
        toolbar.addIconButton(mainMenu,R.drawable.ic_insert_emoticon_black_48dp,
                R.string.emoji,
                view -> onEmojiClick(view));

        toolbar.addIconButton(mainMenu,R.drawable.ic_clipart,
                R.string.clipart,
                view -> onClipartClick(view));
        toolbar.addIconButton(mainMenu,R.drawable.ic_opacity_black_48dp,
                R.string.opacity,
                view -> onOpacityClick(view));
        toolbar.addIconButton(mainMenu,R.drawable.ic_fullscreen_black_48dp,
                R.string.alignment,
                view -> onAlignmentClick(view));


        mainMenu = toolbar.wrapScrollable(mainMenu);
        toolbar.pushView(mainMenu);
    }
    /**
     * Set-up order matters. The toolbar must exist before createImageEditMenu, and history needs
     * stickerView. Both listeners are set before any sticker is loaded, so the sticker added in
     * edit mode passes through onStickerAdded.
     */
    private void initialize() {
        context = getApplicationContext();
        activity = this;
        storage = new StorageHelper(this);
        SettingsStore appSettingsStore = new SettingsStore(context);
        int savedStickerViewWidth = appSettingsStore.getStickerViewWidth();

        StickerDatabaseHelper dbHelper = new StickerDatabaseHelper(context);
        // The writable database is opened once and kept for saveSticker.
        database = dbHelper.getWritableDatabase();

        setupToolbar();

        // The field holds the custom menu toolbar; setupToolbar configures the separate action-bar
        // Toolbar.
        toolbar = findViewById(R.id.custom_toobar);
        createImageEditMenu();
        stickerView = findViewById(R.id.sticker_view);
        // History drives the undo and redo icons through the listener below.
        history = new StickerHistory(stickerView);
        history.setListener(new HistoryListener() {
            @Override
            public void onRedoStateChanged(boolean enable) {
                updateRedoIcon(enable);
            }

            @Override
            public void onUndoStateChanged(boolean enable) {
                updateUndoIcon(enable);
            }
        });
        // This listener links gestures and selection in StickerView to history and to the toolbar
        // menu state.
        stickerView.setOnStickerOperationListener(new StickerView.OnStickerOperationListener() {
            @Override
            public void onStickerClicked(Sticker sticker) {

            }

            @Override
            public void onStickerFlipped(Sticker sticker) {

            }

            @Override
            public void onStickerTouchedDown(Sticker sticker) {
                updateLockIcon();
            }

            @Override
            public void onStickerDeselected() {
                // A slider menu tied to the old selection is closed and forgotten when nothing
                // stays selected.
                if (pendingAction != MENU_NOT_CREATED) {
                    pendingAction = MENU_NOT_CREATED;
                    toolbar.popView();
                }
                resetLockIcon();
                stickerView.invalidate();
            }

            @Override
            public void onStickerDragFinished(Sticker sticker, Matrix matrix) {
                // When a drag ends, the matrix argument is pushed as the baseline only the first
                // time this sticker records a move. The sticker's current matrix is then pushed
                // and one STICKER_UI_MOVE entry added. Zoom and pinch use the same steps.
                if (!sticker.isStateSaved(
                        STICKER_UI_MOVE)) {
                    sticker.pushMatrix(matrix);
                    sticker.markStateSaved(
                            STICKER_UI_MOVE);
                }
                sticker.pushMatrix(
                        sticker.getMatrix());
                history.addOperation(
                        sticker,
                        STICKER_UI_MOVE);
            }

            @Override
            public void onStickerZoomFinished(Sticker sticker, Matrix matrix) {
                if (!sticker.isStateSaved(
                        STICKER_UI_MOVE)) {
                    sticker.pushMatrix(matrix);
                    sticker.markStateSaved(
                            STICKER_UI_MOVE);
                }
                sticker.pushMatrix(
                        sticker.getMatrix());
                history.addOperation(
                        sticker,
                        STICKER_UI_MOVE);
            }

            @Override
            public void onCurrentStickerChanged(Sticker sticker) {
                // The open slider belongs to the previous sticker. It is popped, and the switch
                // rebuilds it from the new sticker's values. A non-matching sticker type leads to
                // a toast and a cleared pendingAction.
                if (pendingAction != MENU_NOT_CREATED) {
                    toolbar.popView();
                }
                switch (pendingAction) {
                    case MENU_UI_OPACITY:
                        showOpacityMenu();
                        break;
                    case MENU_UI_STROKE_WIDTH:
                        openStrokeWidthMenu();
                        break;
                    case MENU_UI_STROKE_OPACITY:
                        // The view argument is never read by that handler, so null is passed.
                        onTextStrokeOpacityClick(null);
                        break;

                }
            }

            @Override
            public void onStickerPinchFinished(Sticker sticker, Matrix matrix) {
                if (!sticker.isStateSaved(
                        STICKER_UI_MOVE)) {
                    sticker.pushMatrix(matrix);
                    sticker.markStateSaved(
                            STICKER_UI_MOVE);
                }
                sticker.pushMatrix(
                        sticker.getMatrix());
                history.addOperation(
                        sticker,
                        STICKER_UI_MOVE);
            }

            @Override
            public void onStickerDeleted(Sticker sticker) {
                if (pendingAction != MENU_NOT_CREATED) {
                    pendingAction = MENU_NOT_CREATED;
                    // Same reset as in onStickerDeselected(): the editor menu is closed before the
                    // delete entry is recorded.
                    toolbar.popView();
                }
                resetLockIcon();
                // While history reports that it is operating, the delete is not added as a new
                // entry. The flag is cleared after every delete callback.
                if (!history.isOperating()) {
                    history.addOperation(
                            sticker,
                            STICKER_UI_DELETE);
                }
                history.setOperating(false);

            }

            @Override
            public void onStickerAdded(Sticker sticker) {
                resetLockIcon();
                if (!history.isOperating()) {
                    history.addOperation(
                            sticker,
                            STICKER_UI_ADD);
                    // A new sticker's starting matrix is pushed as its move baseline, so its first
                    // drag has an earlier position to record against.
                    if (!sticker.isStateSaved(
                            STICKER_UI_MOVE)) {
                        sticker.pushMatrix(
                                sticker.getMatrix());
                        sticker.markStateSaved(
                                STICKER_UI_MOVE);
                    }
                }
                history.setOperating(false);
            }
        });

        if (savedStickerViewWidth == 0) {
            // Read after the first layout; during onCreate the width is still 0.
            stickerView.post(() -> appSettingsStore.setStickerViewWidth(stickerView.getWidth()));
        }
        new JsonArrayHolder(1, 1);


        Intent intent = getIntent();
        // The mode decides the source of the file names: the "newStickerName" extra in library
        // mode, the passed sticker's fileName in edit mode, or "frameName" in overlay mode.
        launchType = intent.getIntExtra("launchType", LAUNCH_FROM_LIBRARY);

        switch (launchType) {
            case LAUNCH_FROM_LIBRARY:
                stickerPack = intent.getParcelableExtra("stickerPack");
                fileName = intent.getStringExtra("newStickerName");
                pngFileName = fileName + ".png";
                webpFileName = fileName + ".webp";
                break;
            case LAUNCH_FROM_SIZED_STICKER_ADAPTER:
                stickerPack = intent.getParcelableExtra("stickerPack");
                // The fully qualified name refers to the app's own parcelable Sticker record, not
                // the sticker.Sticker view class imported above.
                ir.dorrevo.stickersaz.Sticker sticker = intent.getParcelableExtra("sticker");
                Objects.requireNonNull(sticker);
                fileName = sticker.fileName;
                stickerId = sticker.id;
                addedToTelegram = sticker.isAddedToTelegram;
                // The existing WEBP is loaded from the pack's subdirectory as the first sticker on
                // the canvas.
                String filePath = storage.getSubdirectoryPath(stickerPack.identifier) + fileName;
                addStickerFromPath(filePath);
                // The PNG name is derived by swapping the extension; the WEBP name is the stored
                // file name unchanged.
                pngFileName = fileName.replace(".webp", ".png");
                webpFileName = fileName;
                break;
            case LAUNCH_TO_EDIT_SIZED_STICKER_OVERLAY:
                frameName = intent.getStringExtra("frameName");
                break;
        }

        copyIcon = findViewById(R.id.copy_tool_icon);
        redoIcon = findViewById(R.id.redo_tool_icon);
        undoIcon = findViewById(R.id.undo_tool_icon);
        deleteIcon = findViewById(R.id.delete_tool_icon);
        lockIcon = findViewById(R.id.lock_tool_icon);

        // Both icons start disabled; the history listener enables them as entries are added or
        // undone.
        updateRedoIcon(false);
        updateUndoIcon(false);

        copyIcon.setOnClickListener(view -> onCopyClick(view));
        redoIcon.setOnClickListener(view -> onRedoClick(view));
        undoIcon.setOnClickListener(view -> onUndoClick(view));
        deleteIcon.setOnClickListener(view -> showRemoveAllDialog(view));

        lockIcon.setOnClickListener(view -> onLockClick(view));
    }
    /**
     * Shows the closed-lock icon. It is called after add, delete and deselect, when the lock state
     * shown may no longer match a selected sticker.
     */
    public void resetLockIcon() {
        lockIcon.setImageResource(R.drawable.ic_lock_outline_black_48dp);
    }
    /**
     * Decodes the file at full size into a mutable ARGB_8888 bitmap and adds it as a new drawable
     * sticker.
     */
    private void addStickerFromPath(String imgSrc) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inMutable = true;
        Bitmap image = BitmapFactory.decodeFile(imgSrc, options);

        Sticker sticker = new DrawableSticker(new BitmapDrawable(getResources(), image));
        stickerView.addSticker(sticker);
    }
    /**
     * Puts the processed image in place of the selected sticker by removing it and adding a new
     * drawable sticker decoded from imgSrc.
     */
    private void replaceStickerImage(String imgSrc) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inMutable = true;
        Bitmap image = BitmapFactory.decodeFile(imgSrc, options);
        Sticker currentSticker = stickerView.getCurrentSticker();
        stickerView.remove(currentSticker);
        Sticker sticker = new DrawableSticker(new BitmapDrawable(getResources(), image));
        stickerView.addSticker(sticker);
        stickerView.invalidate();
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Canceled or failed results are ignored, leaving the canvas as it was.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == CAMERA_REQUEST_CODE) {
                // With no result intent, or with a capture action, the photo is in cameraImageUri.
                // Otherwise the gallery's data URI is used.
                boolean isCamera = true;
                if (data != null) {
                    String action = data.getAction();
                    isCamera = action != null && action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
                }
                Uri selectedImageUri = isCamera ? cameraImageUri : Objects.requireNonNull(data.getData());
                addStickerFromUri(selectedImageUri);
            }else{
                // Crop and automatic removal both return their output in the shared temporary
                // path. CutOut returns a URI whose path is used. Any other request code returns
                // without changes.
                String filePath = "";
                switch (requestCode){
                    case CROP_REQUEST_CODE:
                        filePath = storage.getTempImagePath();
                        break;
                    case API_REQUEST_CODE:
                        filePath = storage.getTempImagePath();
                        break;
                    case CUTOUT_REQUEST_CODE:
                        Uri cutoutResult = com.github.gabrielbb.cutout.CutOut.getUri(data);
                        filePath = cutoutResult.getPath();
                        break;
                    default:
                        return;
                }
                replaceStickerImage(filePath);
            }
        }
    }
    private void onExitConfirmed(DialogInterface dialog, int which) {
        dialog.cancel();
        finish();
    }
    private static void dismissSaveDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }
    /**
     * Same save path as the toolbar save action. On success the result carries "insertId" and the
     * screen closes. On SAVE_FAILED it stays open. Without storage permission, the permission
     * dialog is shown and nothing is written.
     */
    private void onSaveConfirmed(DialogInterface dialog, int which) {
        if (storage.hasStoragePermission(activity)) {
            long insertId = saveSticker();
            if (insertId == SAVE_FAILED)
                return;
            Intent intent = new Intent()
                    .putExtra("insertId", insertId);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            storage.showStoragePermissionDialog(activity);
        }
    }
    /**
     * Returns the new row id in library mode, -1 in the other modes, or SAVE_FAILED if writing a
     * file throws. Files are written before the database, so a write failure leaves the table
     * untouched.
     */
    private long saveSticker() {
        // Deselects first so the selection border and handle icons that StickerView draws around
        // the current sticker are not part of the rendered files.
        stickerView.setCurrentSticker(null);
        long insertId = -1;
        try {
            if (launchType != LAUNCH_TO_EDIT_SIZED_STICKER_OVERLAY) {
                // Library and edit modes write a PNG under the pack's "tg" subfolder and a WEBP in
                // the pack folder, each with a different numeric argument. Overlay mode writes
                // only a PNG under .temp/frames.
                storage.saveViewAsSticker(stickerView, stickerPack.identifier + "/tg", pngFileName, 512, Bitmap.CompressFormat.PNG);
                storage.saveViewAsSticker(stickerView, stickerPack.identifier, webpFileName, 100, Bitmap.CompressFormat.WEBP);
            } else {
                storage.saveViewAsSticker(stickerView, ".temp/frames", frameName, 512, Bitmap.CompressFormat.PNG);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // No row is written for files that are not there, and the editor stays open.
            storage.showToastResource(R.string.unknown_error);
            return SAVE_FAILED;
        }

        ContentValues fileData = new ContentValues();
        switch (launchType) {
            case LAUNCH_FROM_LIBRARY:
                fileData.put("packId", stickerPack.id);
                fileData.put("imagefile", webpFileName);
                // SQLiteDatabase.insert returns the new row id, or -1 if the insert fails. Either
                // value is passed back as "insertId".
                insertId = database.insert("stickers", null, fileData);
                storage.showToast(getString(R.string.sticker_created));
                break;
            case LAUNCH_FROM_SIZED_STICKER_ADAPTER:
                // Edit mode adds no row. It only resets isAddedToTelegram to 0 for the edited row,
                // and only when that flag was set.
                if (addedToTelegram) {
                    fileData.put("isAddedToTelegram", 0);
                    database.update("stickers",
                            fileData,
                            "_id = ?",
                            new String[]{String.valueOf(stickerId)});
                }
                storage.showToast(getString(R.string.sticker_edited));
                break;
        }
        return insertId;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.erase_activity_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The save item follows onSaveConfirmed's steps. Any other item, including the home/up
        // arrow, is handled as back.
        if (item.getItemId() == R.id.action_save) {
            if (storage.hasStoragePermission(activity)) {
                long insertId = saveSticker();
                if (insertId == SAVE_FAILED)
                    return true;
                Intent intent = new Intent()
                        .putExtra("insertId", insertId);
                setResult(RESULT_OK, intent);
                finish();
            } else {
                storage.showStoragePermissionDialog(activity);
            }
        } else {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onBackPressed() {
        // Back always clears pendingAction; the save prompt appears only when toolbar.popView()
        // returns true and there are stickers or history, otherwise the default back handling
        // runs.
        pendingAction = MENU_NOT_CREATED;
        if (toolbar.popView()) {
            if (stickerView.getStickerCount() > 0 || history.canUndo()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(
                                R.string.save_sticker_dialog_title
                        )
                        .setMessage(
                                R.string.save_sticker_dialog_msg
                        )
                        .setCancelable(false)
                        .setPositiveButton(
                                R.string.save,
                                (dialog, which) -> onSaveConfirmed(dialog, which))
                        .setNegativeButton(
                                R.string.decline,
                                (dialog, which) -> dismissSaveDialog(dialog, which))
                        .setNeutralButton(
                                R.string.exit,
                                (dialog, which) -> onExitConfirmed(dialog, which));
                builder.show();
            } else {
                super.onBackPressed();
            }
        }
    }
    /**
     * The action-bar Toolbar shows the up arrow and no title. The stacked tool menus live in the
     * separate CustomToolBar.
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(null);
    }
}
