package sticker;

import android.graphics.Matrix;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;

/**
 * Per-sticker value history kept as pairs of lists. A push feeds the current list, the
 * pop-then-peek method moves its top to the partner list and returns the new top, and the other
 * method moves it back. Pairs follow the method bodies; for example, pushTextStyle and
 * redoTextColor share textColors.
 */
public class HistoryStacks {
    private List<Integer> widths, stickerFlags,
            stickerLayers,
            shadowColors,
            textSizes,
            textColors,
            stickerAlphas,
            rotations,
            shadowRadii,
            heights,
            opacities,
            redoOpacities,
            textStyles,
            textPaddings;
    private List<String> texts, redoTexts;

    private List<Matrix> matrixes;
    private List<Matrix> redoMatrixes;
    private List<Typeface> redoTypefaces;
    private List<Float> redoLetterSpacings;
    private List<Float> redoSkewValues;
    private List<Float> letterSpacings, skewValues;
    private List<Typeface> typefaces;

    public HistoryStacks() {
        matrixes = new ArrayList<Matrix>();
        stickerAlphas = new ArrayList<Integer>();
        stickerLayers = new ArrayList<Integer>();
        stickerFlags = new ArrayList<Integer>();
        textColors = new ArrayList<Integer>();
        typefaces = new ArrayList<Typeface>();
        texts = new ArrayList<String>();
        letterSpacings = new ArrayList<Float>();
        rotations = new ArrayList<Integer>();
        skewValues = new ArrayList<Float>();
        shadowColors = new ArrayList<Integer>();
        opacities = new ArrayList<Integer>();
        redoMatrixes = new ArrayList<Matrix>();
        textStyles = new ArrayList<Integer>();
        textSizes = new ArrayList<Integer>();
        textPaddings = new ArrayList<Integer>();
        widths = new ArrayList<Integer>();
        heights = new ArrayList<Integer>();
        redoTypefaces = new ArrayList<Typeface>();
        redoLetterSpacings = new ArrayList<Float>();
        redoTexts = new ArrayList<String>();
        redoSkewValues = new ArrayList<Float>();
        shadowRadii = new ArrayList<Integer>();
        redoOpacities = new ArrayList<Integer>();
    }

    /**
     * Moves the current opacity to redoOpacities and returns the one below it. The final peek
     * reads after removal, so at least two entries are needed.
     */
    int undoOpacity() {
        //push to
        redoOpacities.add(opacities.get(opacities.size() - 1));
        //remove
        opacities.remove(opacities.size() - 1);
        //peek
        return opacities.get(opacities.size() - 1);
    }

    /**
     * Returns the value just restored, not the one it now covers.
     */
    float undoSkew() {
        //peek
        float val = redoSkewValues.get(redoSkewValues.size() - 1);
        //push to
        skewValues.add(val);
        //remove
        redoSkewValues.remove(redoSkewValues.size() - 1);

        return val;
    }

    /**
     * Example: skewValues [0.1, 0.3] becomes [0.1], redoSkewValues gains 0.3, and 0.1 is returned.
     */
    float redoSkew() {
        //push to
        redoSkewValues.add(skewValues.get(skewValues.size() - 1));
        //remove
        skewValues.remove(skewValues.size() - 1);
        //peek
        return skewValues.get(skewValues.size() - 1);
    }

    //Text color
    int undoHeight() {
        //peek
        int val = heights.get(heights.size() - 1);
        //push to
        textColors.add(val);
        //remove
        heights.remove(heights.size() - 1);

        return val;
    }

    /**
     * Reads textColors, the list pushTextStyle feeds; the popped value goes to heights, which
     * clearStack(5) empties.
     */
    int redoTextColor() {
        //push to
        heights.add(textColors.get(textColors.size() - 1));
        //remove
        textColors.remove(textColors.size() - 1);
        //peek
        return textColors.get(textColors.size() - 1);
    }

    //text
    String undoText() {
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
    String redoText() {
        //push to
        redoTexts.add(texts.get(texts.size() - 1));
        //remove
        texts.remove(texts.size() - 1);
        //peek
        return texts.get(texts.size() - 1);
    }

    float undoLetterSpacing() {
        //peek
        float val = redoLetterSpacings.get(redoLetterSpacings.size() - 1);
        //push to
        letterSpacings.add(val);
        //remove
        redoLetterSpacings.remove(redoLetterSpacings.size() - 1);

        return val;
    }

    float redoLetterSpacing() {
        //push to
        redoLetterSpacings.add(letterSpacings.get(letterSpacings.size() - 1));
        //remove
        letterSpacings.remove(letterSpacings.size() - 1);
        //peek
        return letterSpacings.get(letterSpacings.size() - 1);
    }

    Typeface undoTypeface() {
        //peek
        Typeface val = redoTypefaces.get(redoTypefaces.size() - 1);
        //push to
        typefaces.add(val);
        //remove
        redoTypefaces.remove(redoTypefaces.size() - 1);
        return val;
    }

    Typeface redoTypeface() {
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
    Matrix redoMatrix() {
        //push to
        redoMatrixes.add(matrixes.get(matrixes.size() - 1));
        //remove
        matrixes.remove(matrixes.size() - 1);
        //peek
        return matrixes.get(matrixes.size() - 1);
    }

    Matrix undoMatrix() {
        //peek
        Matrix val = redoMatrixes.get(redoMatrixes.size() - 1);
        //push to
        matrixes.add(val);
        //remove
        redoMatrixes.remove(redoMatrixes.size() - 1);

        return val;
    }

    /**
     * Feeds stickerLayers, which redoTextSize and undoTextSize exchange with textSizes.
     */
    public void pushTextColor(int textColor) {
        //push to
        this.stickerLayers.add(textColor);
    }

    /**
     * Moves a value from textPaddings back onto stickerFlags, the list pushTextSize feeds.
     */
    int undoRotation() {
        //peek
        int val = textPaddings.get(textPaddings.size() - 1);
        //push to
        stickerFlags.add(val);
        //remove
        textPaddings.remove(textPaddings.size() - 1);

        return val;
    }

    int redoRotation() {
        //push to
        textPaddings.add(stickerFlags.get(stickerFlags.size() - 1));
        //remove
        stickerFlags.remove(stickerFlags.size() - 1);
        //peek
        return stickerFlags.get(stickerFlags.size() - 1);
    }

    public void pushStickerAlpha(int stickerAlpha) {
        //push to
        this.stickerAlphas.add(stickerAlpha);
    }

    public void pushShadowColor(int shadowColor) {
        //push to
        this.shadowColors.add(shadowColor);
    }

    public void pushOpacity(int opacity) {
        //push to
        this.opacities.add(opacity);
    }

    public void pushSkewValue(float skewValue) {
        //push to
        this.skewValues.add(skewValue);
    }

    /**
     * Feeds textColors, the list redoTextColor reads.
     */
    public void pushTextStyle(int textStyle) {
        //push to
        this.textColors.add(textStyle);
    }

    public void pushRotation(int rotation) {
        //push to
        this.rotations.add(rotation);
    }

    public void pushLetterSpacing(float letterSpacing) {
        //push to
        this.letterSpacings.add(letterSpacing);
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
     * Feeds stickerFlags, which redoRotation and undoRotation exchange with textPaddings.
     */
    public void pushTextSize(int textSize) {
        //push to
        this.stickerFlags.add(textSize);
    }

    /**
     * Empties the restore-side list for an operation type, so values undone before a new operation
     * cannot be brought back. Types with no case, such as 1, 3 and 11, leave every list as is.
     */
    public void clearStack(int stack) {

        switch (stack) {
            case 4:
                redoMatrixes.clear();
                break;
            case 13:
                redoSkewValues.clear();
                break;
            case 14:
                // shadowRadii is the list undoTextStyle draws from.
                shadowRadii.clear();
                break;
            case 7:
                redoTypefaces.clear();
                break;
            case 5:
                heights.clear();
                break;
            case 12:
                widths.clear();
                break;
            case 15:
                redoOpacities.clear();
                break;
            case 9:
                textPaddings.clear();
                break;
            case 6:
                redoLetterSpacings.clear();
                break;
            case 8:
                redoTexts.clear();
                break;
            case 10:
                textSizes.clear();
                break;
            default:

        }
    }

    /**
     * Moves a value from widths to rotations, the list pushRotation feeds.
     */
    int undoWidth() {
        //peek
        int val = widths.get(widths.size() - 1);
        //push to
        rotations.add(val);
        //remove
        widths.remove(widths.size() - 1);

        return val;
    }

    int redoWidth() {
        //push to
        widths.add(rotations.get(rotations.size() - 1));
        //remove
        rotations.remove(rotations.size() - 1);
        //peek
        return rotations.get(rotations.size() - 1);
    }

    int undoTextSize() {
        //peek
        int val = textSizes.get(textSizes.size() - 1);
        //push to
        stickerLayers.add(val);
        //remove
        textSizes.remove(textSizes.size() - 1);

        return val;
    }

    int redoTextSize() {
        //push to
        textSizes.add(stickerLayers.get(stickerLayers.size() - 1));
        //remove
        stickerLayers.remove(stickerLayers.size() - 1);
        //peek
        return stickerLayers.get(stickerLayers.size() - 1);
    }

    /**
     * Reads without removing; throws IndexOutOfBoundsException when no matrix has been pushed.
     */
    Matrix peekMatrix() {
        return matrixes.get(matrixes.size() - 1);
    }

    /**
     * Draws from textStyles, which clearStack never empties.
     */
    int undoShadowRadius() {
        //peek
        int val = textStyles.get(textStyles.size() - 1);
        //push to
        stickerAlphas.add(val);
        //remove
        textStyles.remove(textStyles.size() - 1);

        return val;
    }

    int redoShadowRadius() {
        //push to
        textStyles.add(stickerAlphas.get(stickerAlphas.size() - 1));
        //remove
        stickerAlphas.remove(stickerAlphas.size() - 1);
        //peek
        return stickerAlphas.get(stickerAlphas.size() - 1);
    }

    int undoTextStyle() {
        //peek
        int val = shadowRadii.get(shadowRadii.size() - 1);
        //push to
        shadowColors.add(val);
        //remove
        shadowRadii.remove(shadowRadii.size() - 1);

        return val;
    }

    int redoTextStyle() {
        //push to
        shadowRadii.add(shadowColors.get(shadowColors.size() - 1));
        //remove
        shadowColors.remove(shadowColors.size() - 1);
        //peek
        return shadowColors.get(shadowColors.size() - 1);
    }

    /**
     * Reverse of undoOpacity: moves the top of redoOpacities back onto opacities and returns it.
     */
    int undoOpacityRedo() {
        //peek
        int val = redoOpacities.get(redoOpacities.size() - 1);
        //push to
        opacities.add(val);
        //remove
        redoOpacities.remove(redoOpacities.size() - 1);

        return val;
    }
}
