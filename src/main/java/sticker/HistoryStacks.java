package sticker;

import android.graphics.Matrix;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;

/**
 * Per-sticker value history kept as pairs of lists. A push feeds the current list, the
 * pop-then-peek method moves its top to the partner list and returns the new top, and the other
 * method moves it back. Pairs follow the method bodies; for example, pushTextColor and
 * undoTextColor share textColors.
 */
public class HistoryStacks {
    private List<Integer> redoAlphas, verticalFlips,
            horizontalFlips,
            strokeColors,
            redoHorizontalFlips,
            textColors,
            stickerIndexes,
            alphas,
            redoStrokeColors,
            redoTextColors,
            strokeAlphas,
            redoStrokeAlphas,
            redoStickerIndexes,
            redoVerticalFlips;
    private List<String> texts, redoTexts;

    private List<Matrix> matrixes;
    private List<Matrix> redoMatrixes;
    private List<Typeface> redoTypefaces;
    private List<Float> redoTextSizes;
    private List<Float> redoStrokeWidths;
    private List<Float> textSizes, strokeWidths;
    private List<Typeface> typefaces;

    public HistoryStacks() {
        matrixes = new ArrayList<Matrix>();
        stickerIndexes = new ArrayList<Integer>();
        horizontalFlips = new ArrayList<Integer>();
        verticalFlips = new ArrayList<Integer>();
        textColors = new ArrayList<Integer>();
        typefaces = new ArrayList<Typeface>();
        texts = new ArrayList<String>();
        textSizes = new ArrayList<Float>();
        alphas = new ArrayList<Integer>();
        strokeWidths = new ArrayList<Float>();
        strokeColors = new ArrayList<Integer>();
        strokeAlphas = new ArrayList<Integer>();
        redoMatrixes = new ArrayList<Matrix>();
        redoStickerIndexes = new ArrayList<Integer>();
        redoHorizontalFlips = new ArrayList<Integer>();
        redoVerticalFlips = new ArrayList<Integer>();
        redoAlphas = new ArrayList<Integer>();
        redoTextColors = new ArrayList<Integer>();
        redoTypefaces = new ArrayList<Typeface>();
        redoTextSizes = new ArrayList<Float>();
        redoTexts = new ArrayList<String>();
        redoStrokeWidths = new ArrayList<Float>();
        redoStrokeColors = new ArrayList<Integer>();
        redoStrokeAlphas = new ArrayList<Integer>();
    }

    /**
     * Moves the current stroke alpha to redoStrokeAlphas and returns the one below it. The final
     * peek reads after removal, so at least two entries are needed.
     */
    int undoStrokeAlpha() {
        //push to
        redoStrokeAlphas.add(strokeAlphas.get(strokeAlphas.size() - 1));
        //remove
        strokeAlphas.remove(strokeAlphas.size() - 1);
        //peek
        return strokeAlphas.get(strokeAlphas.size() - 1);
    }

    /**
     * Returns the value just restored, not the one it now covers.
     */
    float redoStrokeWidth() {
        //peek
        float val = redoStrokeWidths.get(redoStrokeWidths.size() - 1);
        //push to
        strokeWidths.add(val);
        //remove
        redoStrokeWidths.remove(redoStrokeWidths.size() - 1);

        return val;
    }

    /**
     * Example: strokeWidths [0.1, 0.3] becomes [0.1], redoStrokeWidths gains 0.3, and 0.1 is
     * returned.
     */
    float undoStrokeWidth() {
        //push to
        redoStrokeWidths.add(strokeWidths.get(strokeWidths.size() - 1));
        //remove
        strokeWidths.remove(strokeWidths.size() - 1);
        //peek
        return strokeWidths.get(strokeWidths.size() - 1);
    }

    //Text color
    int redoTextColor() {
        //peek
        int val = redoTextColors.get(redoTextColors.size() - 1);
        //push to
        textColors.add(val);
        //remove
        redoTextColors.remove(redoTextColors.size() - 1);

        return val;
    }

    /**
     * Reads textColors, the list pushTextColor feeds; the popped value goes to redoTextColors, which
     * clearStack(5) empties.
     */
    int undoTextColor() {
        //push to
        redoTextColors.add(textColors.get(textColors.size() - 1));
        //remove
        textColors.remove(textColors.size() - 1);
        //peek
        return textColors.get(textColors.size() - 1);
    }

    //text
    String redoText() {
        //peek
        String val = redoTexts.get(redoTexts.size() - 1);
        //push to
        texts.add(val);
        //remove
        redoTexts.remove(redoTexts.size() - 1);

        return val;
    }

    /**
     * With only one text recorded, the peek after removal throws IndexOutOfBoundsException.
     */
    String undoText() {
        //push to
        redoTexts.add(texts.get(texts.size() - 1));
        //remove
        texts.remove(texts.size() - 1);
        //peek
        return texts.get(texts.size() - 1);
    }

    float redoTextSize() {
        //peek
        float val = redoTextSizes.get(redoTextSizes.size() - 1);
        //push to
        textSizes.add(val);
        //remove
        redoTextSizes.remove(redoTextSizes.size() - 1);

        return val;
    }

    float undoTextSize() {
        //push to
        redoTextSizes.add(textSizes.get(textSizes.size() - 1));
        //remove
        textSizes.remove(textSizes.size() - 1);
        //peek
        return textSizes.get(textSizes.size() - 1);
    }

    Typeface redoTypeface() {
        //peek
        Typeface val = redoTypefaces.get(redoTypefaces.size() - 1);
        //push to
        typefaces.add(val);
        //remove
        redoTypefaces.remove(redoTypefaces.size() - 1);
        return val;
    }

    Typeface undoTypeface() {
        //push to
        redoTypefaces.add(typefaces.get(typefaces.size() - 1));
        //remove
        typefaces.remove(typefaces.size() - 1);
        //peek
        return typefaces.get(typefaces.size() - 1);
    }

    /**
     * After this, peekMatrix returns the same matrix this call returned.
     */
    Matrix undoMatrix() {
        //push to
        redoMatrixes.add(matrixes.get(matrixes.size() - 1));
        //remove
        matrixes.remove(matrixes.size() - 1);
        //peek
        return matrixes.get(matrixes.size() - 1);
    }

    Matrix redoMatrix() {
        //peek
        Matrix val = redoMatrixes.get(redoMatrixes.size() - 1);
        //push to
        matrixes.add(val);
        //remove
        redoMatrixes.remove(redoMatrixes.size() - 1);

        return val;
    }

    /**
     * Feeds horizontalFlips, which undoHorizontalFlip and redoHorizontalFlip exchange with
     * redoHorizontalFlips.
     */
    public void pushHorizontalFlip(int direction) {
        //push to
        this.horizontalFlips.add(direction);
    }

    /**
     * Moves a value from redoVerticalFlips back onto verticalFlips, the list pushVerticalFlip feeds.
     */
    int redoVerticalFlip() {
        //peek
        int val = redoVerticalFlips.get(redoVerticalFlips.size() - 1);
        //push to
        verticalFlips.add(val);
        //remove
        redoVerticalFlips.remove(redoVerticalFlips.size() - 1);

        return val;
    }

    int undoVerticalFlip() {
        //push to
        redoVerticalFlips.add(verticalFlips.get(verticalFlips.size() - 1));
        //remove
        verticalFlips.remove(verticalFlips.size() - 1);
        //peek
        return verticalFlips.get(verticalFlips.size() - 1);
    }

    public void pushStickerIndex(int index) {
        //push to
        this.stickerIndexes.add(index);
    }

    public void pushStrokeColor(int strokeColor) {
        //push to
        this.strokeColors.add(strokeColor);
    }

    public void pushStrokeAlpha(int strokeAlpha) {
        //push to
        this.strokeAlphas.add(strokeAlpha);
    }

    public void pushStrokeWidth(float strokeWidth) {
        //push to
        this.strokeWidths.add(strokeWidth);
    }

    /**
     * Feeds textColors, the list undoTextColor reads.
     */
    public void pushTextColor(int textColor) {
        //push to
        this.textColors.add(textColor);
    }

    public void pushAlpha(int alpha) {
        //push to
        this.alphas.add(alpha);
    }

    public void pushTextSize(float textSize) {
        //push to
        this.textSizes.add(textSize);
    }

    public void pushText(String text) {
        //push to
        this.texts.add(text);
    }

    public void pushTypeface(Typeface typeface) {
        //push to
        this.typefaces.add(typeface);
    }

    /**
     * Stores a copy, so later changes to srcMatrix do not alter the recorded entry.
     */
    public void pushMatrix(Matrix srcMatrix) {
        //push to
        Matrix clone = new Matrix();
        clone.set(srcMatrix);

        this.matrixes.add(clone);

    }

    /**
     * Feeds verticalFlips, which undoVerticalFlip and redoVerticalFlip exchange with
     * redoVerticalFlips.
     */
    public void pushVerticalFlip(int direction) {
        //push to
        this.verticalFlips.add(direction);
    }

    /**
     * Empties the restore-side list for an operation type, so values undone before a new operation
     * cannot be brought back. Types with no case, such as 1, 3 and 11, leave every list as is.
     */
    public void clearStack(int type) {

        switch (type) {
            case 4:
                redoMatrixes.clear();
                break;
            case 13:
                redoStrokeWidths.clear();
                break;
            case 14:
                // redoStrokeColors is the list redoStrokeColor draws from.
                redoStrokeColors.clear();
                break;
            case 7:
                redoTypefaces.clear();
                break;
            case 5:
                redoTextColors.clear();
                break;
            case 12:
                redoAlphas.clear();
                break;
            case 15:
                redoStrokeAlphas.clear();
                break;
            case 9:
                redoVerticalFlips.clear();
                break;
            case 6:
                redoTextSizes.clear();
                break;
            case 8:
                redoTexts.clear();
                break;
            case 10:
                redoHorizontalFlips.clear();
                break;
            default:

        }
    }

    /**
     * Moves a value from redoAlphas to alphas, the list pushAlpha feeds.
     */
    int redoAlpha() {
        //peek
        int val = redoAlphas.get(redoAlphas.size() - 1);
        //push to
        alphas.add(val);
        //remove
        redoAlphas.remove(redoAlphas.size() - 1);

        return val;
    }

    int undoAlpha() {
        //push to
        redoAlphas.add(alphas.get(alphas.size() - 1));
        //remove
        alphas.remove(alphas.size() - 1);
        //peek
        return alphas.get(alphas.size() - 1);
    }

    int redoHorizontalFlip() {
        //peek
        int val = redoHorizontalFlips.get(redoHorizontalFlips.size() - 1);
        //push to
        horizontalFlips.add(val);
        //remove
        redoHorizontalFlips.remove(redoHorizontalFlips.size() - 1);

        return val;
    }

    int undoHorizontalFlip() {
        //push to
        redoHorizontalFlips.add(horizontalFlips.get(horizontalFlips.size() - 1));
        //remove
        horizontalFlips.remove(horizontalFlips.size() - 1);
        //peek
        return horizontalFlips.get(horizontalFlips.size() - 1);
    }

    /**
     * Reads without removing; throws IndexOutOfBoundsException when no matrix has been pushed.
     */
    Matrix peekMatrix() {
        return matrixes.get(matrixes.size() - 1);
    }

    /**
     * Draws from redoStickerIndexes, which clearStack never empties.
     */
    int redoStickerIndex() {
        //peek
        int val = redoStickerIndexes.get(redoStickerIndexes.size() - 1);
        //push to
        stickerIndexes.add(val);
        //remove
        redoStickerIndexes.remove(redoStickerIndexes.size() - 1);

        return val;
    }

    int undoStickerIndex() {
        //push to
        redoStickerIndexes.add(stickerIndexes.get(stickerIndexes.size() - 1));
        //remove
        stickerIndexes.remove(stickerIndexes.size() - 1);
        //peek
        return stickerIndexes.get(stickerIndexes.size() - 1);
    }

    int redoStrokeColor() {
        //peek
        int val = redoStrokeColors.get(redoStrokeColors.size() - 1);
        //push to
        strokeColors.add(val);
        //remove
        redoStrokeColors.remove(redoStrokeColors.size() - 1);

        return val;
    }

    int undoStrokeColor() {
        //push to
        redoStrokeColors.add(strokeColors.get(strokeColors.size() - 1));
        //remove
        strokeColors.remove(strokeColors.size() - 1);
        //peek
        return strokeColors.get(strokeColors.size() - 1);
    }

    /**
     * Reverse of undoStrokeAlpha: moves the top of redoStrokeAlphas back onto strokeAlphas and
     * returns it.
     */
    int redoStrokeAlpha() {
        //peek
        int val = redoStrokeAlphas.get(redoStrokeAlphas.size() - 1);
        //push to
        strokeAlphas.add(val);
        //remove
        redoStrokeAlphas.remove(redoStrokeAlphas.size() - 1);

        return val;
    }
}
