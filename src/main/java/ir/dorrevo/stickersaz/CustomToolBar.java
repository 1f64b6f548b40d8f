/*
 * Builds and hosts a stack of tool panels for the sticker editor: the create methods and
 * addIconButton assemble rows and columns of swatches, font samples, seek bars and icon buttons in
 * code, and pushView and popView swap which panel fills this frame. Only the top panel is
 * attached; earlier ones stay in a list so going back re-attaches them. Clicks on swatches and
 * font samples go through two static helpers to the listener interfaces declared at the bottom,
 * which receive only the chosen color or typeface. Sizes such as 100, 120 and 200 are raw pixels,
 * not density-scaled.
 */
package ir.dorrevo.stickersaz;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class CustomToolBar extends FrameLayout {

    /**
     * Kept from init so every builder method can create child views; set once in the constructor.
     */
    private Context context;
    /**
     * Stack of pushed panels, last element on top; its size tracks depth because pushView and
     * popView change both together.
     */
    private List<ViewGroup> views = new ArrayList<>();
    /**
     * Number of panels pushed and not yet popped; popView uses it to keep the first panel from
     * ever being removed.
     */
    private int depth = 0;


    /**
     * The only constructor takes AttributeSet, so the toolbar is built when a layout inflates it
     * rather than by plain code.
     */
    public CustomToolBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Fixed 100x100 px icon used as the top half of an icon button.
     */
    private View createIcon(int resId) {
        ImageView imageView = new ImageView(context);
        imageView.setImageResource(resId);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(100, 100));
        return imageView;
    }

    /**
     * Label shared by palettes, seek bars and icon buttons; the font is read from assets on every
     * call.
     */
    private TextView createLabel(int resId) {
        TextView textView = new TextView(context);
        textView.setText(resId);
        textView.setTextSize(15);
        textView.setTextColor(ContextCompat.getColor(context, android.R.color.black));
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/byekan.TTF");
        textView.setTypeface(typeface);
        // Marquee ellipsizing only animates while the view is single-line, selected or focused,
        // which is why the following calls set all three.
        textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);

        textView.setHorizontallyScrolling(true);
        // A repeat limit of -1 makes the marquee scroll without end.
        textView.setMarqueeRepeatLimit(-1);
        textView.setSelected(true);
        textView.setSingleLine();
        textView.setFocusable(true);
        textView.setFocusableInTouchMode(true);
        textView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return textView;
    }

    private void init(Context context) {
        this.context = context;
        setBackgroundColor(ContextCompat.getColor(context, R.color.colorLightGray));
    }

    /**
     * Static so the click lambdas capture only the listener and the value; a null listener turns
     * every click into a no-op, and the clicked view is ignored.
     */
    private static void onColorClicked(ColorSelectListener listener, int color, View v) {
        if (listener != null) {
            listener.onColorSelected(color);
        }
    }

    private static void onFontClicked(FontSelectListener listener, Typeface typeface, View v) {
        if (listener != null) {
            listener.onFontSelected(typeface);
        }
    }


    /**
     * A title of 0 means no label, because 0 is never a valid resource id. The swatch row sits in
     * a horizontal scroller inside a column fixed at 200 px high.
     */
    public ViewGroup createColorPalette(int title, ColorSelectListener colorSelectListener) {
        LinearLayoutCompat rowMain = new LinearLayoutCompat(context);
        rowMain.setOrientation(LinearLayoutCompat.HORIZONTAL);
        rowMain.setLayoutParams(new LinearLayoutCompat.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        rowMain.setGravity(Gravity.CENTER_VERTICAL);
        rowMain.setPadding(10, 10, 10, 10);

        // Six-digit RGB hex strings without the leading #; repeated entries simply give repeated
        // swatches.
        String colors[] = {
                "ffffff", "000000",
                "f44336", "ffebee", "ffcdd2", "ef9a9a", "e57373", "ef5350", "f44336", "e53935", "d32f2f", "c62828", "b71c1c",
                "ff8a80", "ff5252", "ff1744", "d50000",
                "e91e63", "fce4ec", "f8bbd0", "f48fb1", "f06292", "ec407a", "e91e63", "d81b60", "c2185b", "ad1457", "880e4f",
                "ff80ab", "ff4081", "f50057", "c51162",
                "9c27b0", "f3e5f5", "e1bee7", "ce93d8", "ba68c8", "ab47bc", "9c27b0", "8e24aa", "7b1fa2", "6a1b9a", "4a148c",
                "ea80fc", "e040fb", "d500f9", "aa00ff",
                "673ab7", "ede7f6", "d1c4e9", "b39ddb", "9575cd", "7e57c2", "673ab7", "5e35b1", "512da8", "4527a0", "311b92",
                "b388ff", "7c4dff", "651fff", "6200ea",
                "3f51b5", "e8eaf6", "c5cae9", "9fa8da", "7986cb", "5c6bc0", "3f51b5", "3949ab", "303f9f", "283593", "1a237e",
                "8c9eff", "536dfe", "3d5afe", "304ffe",
                "2196f3", "e3f2fd", "bbdefb", "90caf9", "64b5f6", "42a5f5", "2196f3", "1e88e5", "1976d2", "1565c0", "0d47a1",
                "82b1ff", "448aff", "2979ff", "2962ff",
                "03a9f4", "e1f5fe", "b3e5fc", "81d4fa", "4fc3f7", "29b6f6", "03a9f4", "039be5", "0288d1", "0277bd", "01579b",
                "80d8ff", "40c4ff", "00b0ff", "0091ea",
                "00bcd4", "e0f7fa", "b2ebf2", "80deea", "4dd0e1", "26c6da", "00bcd4", "00acc1", "0097a7", "00838f", "006064",
                "84ffff", "18ffff", "00e5ff", "00b8d4",
                "009688", "e0f2f1", "b2dfdb", "80cbc4", "4db6ac", "26a69a", "009688", "00897b", "00796b", "00695c", "004d40",
                "a7ffeb", "64ffda", "1de9b6", "00bfa5",
                "4caf50", "e8f5e9", "c8e6c9", "a5d6a7", "81c784", "66bb6a", "4caf50", "43a047", "388e3c", "2e7d32", "1b5e20",
                "b9f6ca", "69f0ae", "00e676", "00c853",
                "8bc34a", "f1f8e9", "dcedc8", "c5e1a5", "aed581", "9ccc65", "8bc34a", "7cb342", "689f38", "558b2f", "33691e",
                "ccff90", "b2ff59", "76ff03", "64dd17",
                "cddc39", "f9fbe7", "f0f4c3", "e6ee9c", "dce775", "d4e157", "cddc39", "c0ca33", "afb42b", "9e9d24", "827717",
                "f4ff81", "eeff41", "c6ff00", "aeea00",
                "ffeb3b", "fffde7", "fff9c4", "fff59d", "fff176", "ffee58", "ffeb3b", "fdd835", "fbc02d", "f9a825", "f57f17",
                "ffff8d", "ffff00", "ffea00", "ffd600",
                "ffc107", "fff8e1", "ffecb3", "ffe082", "ffd54f", "ffca28", "ffc107", "ffb300", "ffa000", "ff8f00", "ff6f00",
                "ffe57f", "ffd740", "ffc400", "ffab00",
                "ff9800", "fff3e0", "ffe0b2", "ffcc80", "ffb74d", "ffa726", "ff9800", "fb8c00", "f57c00", "ef6c00", "e65100",
                "ffd180", "ffab40", "ff9100", "ff6d00",
                "ff5722", "fbe9e7", "ffccbc", "ffab91", "ff8a65", "ff7043", "ff5722", "f4511e", "e64a19", "d84315", "bf360c",
                "ff9e80", "ff6e40", "ff3d00", "dd2c00",
                "795548", "efebe9", "d7ccc8", "bcaaa4", "a1887f", "8d6e63", "795548", "6d4c41", "5d4037", "4e342e", "3e2723",
                "9e9e9e", "fafafa", "f5f5f5", "eeeeee", "e0e0e0", "bdbdbd", "9e9e9e", "757575", "616161", "424242", "212121",
                "607d8b",
                "eceff1", "cfd8dc", "b0bec5", "90a4ae", "78909c", "607d8b", "546e7a", "455a64", "37474f", "263238"};

        for (String colorHex : colors) {
            // A six-digit string has no alpha part, so parseColor makes it fully opaque: "000000"
            // becomes 0xFF000000.
            int color = Color.parseColor("#"+colorHex);
            View view = new View(context);
            view.setLayoutParams(new ViewGroup.LayoutParams(120,LayoutParams.MATCH_PARENT));
            view.setBackgroundColor(color);
            // color is a new local on each pass, so each swatch's lambda reports its own value.
            view.setOnClickListener(v -> onColorClicked(colorSelectListener,color,v));
            rowMain.addView(view);
        }

        LinearLayoutCompat column = new LinearLayoutCompat(context);
        column.setOrientation(LinearLayoutCompat.VERTICAL);
        column.setLayoutParams(new LinearLayoutCompat.LayoutParams(
                LayoutParams.MATCH_PARENT,200));
        column.setGravity(Gravity.CENTER_VERTICAL);
        column.setPadding(10, 10, 10, 10);



        if (title != 0)
            column.addView(createLabel(title));

        column.addView(wrapScrollable(rowMain));

        return column;
    }


    /**
     * Unlike the palette, the font row has no title and is returned already wrapped in its
     * scroller.
     */
    public ViewGroup createFontPicker(FontSelectListener fontSelectListener) {
        LinearLayoutCompat rowMain = new LinearLayoutCompat(context);
        rowMain.setOrientation(LinearLayoutCompat.HORIZONTAL);
        rowMain.setLayoutParams(new LinearLayoutCompat.LayoutParams(
                LayoutParams.MATCH_PARENT, 200));
        rowMain.setGravity(Gravity.CENTER_VERTICAL);
        rowMain.setPadding(10, 10, 10, 10);

        String fontFiles[] = {
                "byekan.TTF", "SHPanda.ttf",
                "A.Goldan.ttf", "IranNastaliq.ttf","Hanieh.ttf","HaniehOutline.ttf","B.Shekari.ttf",
                "Aseman.ttf", "Cinema_Full.ttf", "Mikhak_Black.ttf", "Mikhak_Light.ttf",
                "Mj_Silicon.ttf", "SH_Blabeloo.ttf", "Far_Nazanin.ttf", "Far_TitrBd.ttf",
                "Far_TV.ttf", "Vazir.ttf", "GrungeFace.otf", "Persippiny.otf",
                "WarpDrive.otf", "Zeriba.otf"
        };

        // display names, in the same order as the font files above
        String fontNames[] = {
                "یکان", "پاندا",
                "گلدان", "نستعلیق","حانیه","حانیه2","شکاری",
                "آسمان", "سینما", "میخک", "میخک",
                "سیلیکون", "بلابلو", "نازنین", "تیتر",
                "تلویزیون", "وزیر", "GrungeFace", "Persippiny",
                "WarpDrive", "Zeriba"
        };
        StorageHelper storage=new StorageHelper(context);
        // The loop runs over fontFiles and indexes fontNames with the same i, so fontNames must be
        // at least as long as fontFiles.
        for (int i=0;i<fontFiles.length;i++) {

            TextView view = new TextView(context);
            view.setText(fontNames[i]);
            view.setPadding(15, 15, 15, 15);
            view.setTextColor(Color.BLACK);
            view.setTextSize(20);

            // Fonts come from app storage, not assets; the file name is appended directly to the
            // path the helper returns, so the sample label shows the font it selects.
            Typeface typeface = Typeface.createFromFile(storage.getStickerSazPath("stuff/fonts", true) + fontFiles[i]);
            view.setTypeface(typeface);
            // typeface is a fresh local in every pass, so each label reports its own typeface.
            view.setOnClickListener(v -> onFontClicked(fontSelectListener,typeface,v));
            rowMain.addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }

        return wrapScrollable(rowMain);
    }


    /**
     * The title follows the same 0-means-none rule as createColorPalette.
     */
    public ViewGroup createSeekBar(int title, int max, int progress, SeekBar.OnSeekBarChangeListener
            seekBarChangeListener) {
        LinearLayoutCompat columnSeekbar = new LinearLayoutCompat(context);
        columnSeekbar.setOrientation(LinearLayoutCompat.VERTICAL);
        columnSeekbar.setLayoutParams(new LinearLayoutCompat.LayoutParams(
                LayoutParams.MATCH_PARENT, 200));
        columnSeekbar.setPadding(10, 10, 10, 10);

        SeekBar seekBar = new AppCompatSeekBar(context);
        seekBar.setLayoutParams(new LinearLayoutCompat.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        // The listener is attached before max and progress are set, so it may be told of the
        // starting progress (fromUser false) while the bar is still being built.
        seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
        // Max must be set before progress, or a start value above the default max of 100 would be
        // clamped: with max 255 and progress 200, reversing the calls would leave 100.
        seekBar.setMax(max);
        seekBar.setProgress(progress);

        if (title != 0)
            columnSeekbar.addView(createLabel(title));
        columnSeekbar.addView(seekBar);

        return columnSeekbar;
    }

    /**
     * Adds the button to the given parent instead of returning it, so callers fill a row from
     * createRow one button at a time.
     */
    public void addIconButton(ViewGroup parent, int imageId, int nameId, OnClickListener clickListener) {
        LinearLayoutCompat button = new LinearLayoutCompat(context);
        button.setOrientation(LinearLayoutCompat.VERTICAL);
        button.setLayoutParams(new LinearLayoutCompat.LayoutParams(
                200, 200));
        TypedValue
                typedValue = new TypedValue();
        // Resolving the theme's selectableItemBackground gives the button the platform's pressed
        // feedback; resolveRefs true makes resourceId point at the final drawable.
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
        button.setBackgroundResource(typedValue.resourceId);
        button.setPadding(10, 15, 10, 10);
        button.setGravity(Gravity.CENTER_HORIZONTAL);
        button.addView(createIcon(imageId));
        button.addView(createLabel(nameId));
        button.setOnClickListener(clickListener);

        parent.addView(button);
    }

    /**
     * Empty full-width horizontal row meant to be filled through addIconButton and then pushed.
     */
    public ViewGroup createRow() {
        LinearLayoutCompat rowMain = new LinearLayoutCompat(context);
        rowMain.setOrientation(LinearLayoutCompat.HORIZONTAL);
        rowMain.setLayoutParams(new LinearLayoutCompat.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        return rowMain;
    }

    /**
     * The old panel is detached before the new one is added, so only one child is ever attached; a
     * pushed group must not already have a parent or addView will throw.
     */
    public void pushView(ViewGroup v) {
        depth++;
        this.removeAllViews();
        addView(v);
        views.add(v);
        invalidate();
    }

    /**
     * HorizontalScrollView accepts a single child, so a whole row is wrapped rather than its
     * items; the scrollbar is hidden.
     */
    public ViewGroup wrapScrollable(ViewGroup v) {
        HorizontalScrollView wrapper = new HorizontalScrollView(context);
        wrapper.setHorizontalScrollBarEnabled(false);
        wrapper.addView(v);
        return wrapper;
    }

    // returns true when there is no earlier view left to go back to
    public boolean popView() {
        boolean canPop;

        // With depth 1 only the base panel remains, so it is kept and nothing is removed.
        if (depth > 1) {
            canPop = false;
            depth--;

            // The current panel is detached first so the one below, removed from the frame
            // earlier, can be added back without a parent conflict.
            removeAllViews();
            views.remove(views.size() - 1);
            addView(views.get(views.size() - 1));

        } else {
            canPop = true;
            invalidate();
        }

        return canPop;
    }

    /**
     * Receives the opaque ARGB int of the tapped swatch.
     */
    public interface ColorSelectListener {
        void onColorSelected(int color);
    }

        /**
         * Receives the Typeface built from the tapped sample's font file.
         */
        public interface FontSelectListener {
        void onFontSelected(Typeface typeface);
    }
}
