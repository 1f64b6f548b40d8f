/*
 * Renders editable text as a sticker. The text, size and typeface feed a StaticLayout that
 * resizeText rebuilds, and getWidth and getHeight derive the box from that layout plus padding.
 * draw reads the colour, stroke and alpha fields each time, so those setters take effect on the
 * next draw, while text and typeface changes need resizeText first.
 */
package sticker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;

/**
 * Text drawn centred, one line per line break, over a background drawable the size of the text.
 * An outline of strokeWidth in strokeColor and strokeAlpha is drawn under the text.
 */
public class TextSticker extends Sticker {
    /**
     * Room around the text for the outline, whose seek bar goes up to 40.
     */
    private static final int PADDING = 20;
    private final Drawable drawable;
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private String text = "";
    private StaticLayout layout;
    private int textColor = Color.BLACK;
    private int alpha = 255;
    private float strokeWidth = 0;
    private int strokeColor = Color.WHITE;
    private int strokeAlpha = 255;

    public TextSticker(Context context) {
        this(context, new ColorDrawable(Color.TRANSPARENT));
    }

    public TextSticker(Context context, Drawable drawable) {
        this.drawable = drawable;
        textPaint.setTypeface(Typeface.DEFAULT);
        // 32 sp converted to pixels for this screen, for example 64 px at a scaled density of 2.
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 32,
                context.getResources().getDisplayMetrics()));
        // Must come after the text size is set, because the layout is measured with it; it also
        // ensures layout is never null.
        resizeText();
    }

    /**
     * Lays the text out again after a change of text or typeface; the sticker takes its size.
     */
    public void resizeText() {
        // The layout is as wide as the text's widest line, rounded up, so StaticLayout does not
        // wrap it. Empty text measures 0, and the floor of 1 keeps the width positive.
        int textWidth = Math.max(1, (int) Math.ceil(Layout.getDesiredWidth(text, textPaint)));
        layout = StaticLayout.Builder.obtain(text, 0, text.length(), textPaint, textWidth)
                .setAlignment(Layout.Alignment.ALIGN_CENTER).build();
    }

    @Override
    public void draw(Canvas canvas) {
        // save and restore keep the matrix and the padding translation from reaching whatever the
        // view draws after this sticker.
        canvas.save();
        canvas.concat(getMatrix());
        // The background covers the whole box including the padding, because it is sized before
        // the translate below.
        drawable.setBounds(0, 0, getWidth(), getHeight());
        drawable.draw(canvas);
        // Moves the text 20 px in from each edge. The stroke is centred on the glyph outline, so a
        // 40 px stroke reaches 20 px beyond it and still fits.
        canvas.translate(PADDING, PADDING);
        // The outline pass goes first so that the fill pass paints over the inner half of the
        // stroke.
        if (strokeWidth > 0) {
            textPaint.setStyle(Paint.Style.STROKE);
            textPaint.setStrokeJoin(Paint.Join.ROUND);
            textPaint.setStrokeWidth(strokeWidth);
            textPaint.setColor(strokeColor);
            // Scales the outline's alpha by the sticker's: strokeAlpha 128 and alpha 128 give 128
            // * 128 / 255 = 64 with integer division.
            textPaint.setAlpha(strokeAlpha * alpha / 255);
            layout.draw(canvas);
        }
        // Style goes back to FILL each time because the stroke pass above leaves the shared paint
        // set to STROKE.
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(textColor);
        // setAlpha comes after setColor because setColor also sets the paint's alpha from the
        // colour.
        textPaint.setAlpha(alpha);
        layout.draw(canvas);
        canvas.restore();
    }

    @Override
    public int getWidth() {
        // A layout 100 px wide gives 140 px, with the padding counted on both sides; getHeight
        // does the same with the layout's height.
        return layout.getWidth() + 2 * PADDING;
    }

    @Override
    public int getHeight() {
        return layout.getHeight() + 2 * PADDING;
    }

    @Override
    public Drawable getDrawable() {
        return drawable;
    }

    /**
     * Opacity of the whole text, apart from the alpha of its colour.
     */
    @Override
    public int getAlpha() {
        return alpha;
    }

    @Override
    public TextSticker setAlpha(int alpha) {
        this.alpha = alpha;
        return this;
    }

    public String getText() {
        return text;
    }

    /**
     * Only stores the text; the layout keeps the old text until resizeText runs.
     */
    public void setText(String text) {
        this.text = text;
    }

    public float getTextSize() {
        return textPaint.getTextSize();
    }

    /**
     * Size in pixels; the text is laid out again at once.
     */
    public void setTextSize(float textSize) {
        textPaint.setTextSize(textSize);
        resizeText();
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public Typeface getTypeface() {
        return textPaint.getTypeface();
    }

    /**
     * Also leaves the layout as it was; resizeText then measures with the new typeface.
     */
    public void setTypeface(Typeface typeface) {
        textPaint.setTypeface(typeface);
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    /**
     * Takes effect on the next draw without a new layout; a value of 0 or less turns the outline
     * pass off.
     */
    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
    }

    public int getStrokeAlpha() {
        return strokeAlpha;
    }

    public void setStrokeAlpha(int strokeAlpha) {
        this.strokeAlpha = strokeAlpha;
    }
}
