/*
 * Base for everything the sticker view places on its canvas. Subclasses supply the drawing, size,
 * drawable and alpha. This class keeps the placement matrix, the lock flag and the history keys
 * that already hold their starting value, beside the undo history it inherits from HistoryStacks.
 */
package sticker;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.util.HashSet;
import java.util.Set;

/**
 * Something the sticker view draws: its own getWidth() x getHeight() box placed on the canvas by
 * a matrix, a lock, and the value history of HistoryStacks.
 */
public abstract class Sticker extends HistoryStacks {
    private final Matrix matrix = new Matrix();
    private boolean unlocked = true;
    /**
     * History keys whose value from before the first change has been stored.
     */
    private final Set<Integer> savedStates = new HashSet<>();
    private Uri uri;

    /**
     * Returns the live matrix, so changing it moves the sticker at once.
     */
    public Matrix getMatrix() {
        return matrix;
    }

    /**
     * Copies the values, so later changes to the given matrix do not move the sticker.
     */
    public void setMatrix(Matrix matrix) {
        this.matrix.set(matrix);
    }

    public abstract void draw(Canvas canvas);

    public abstract int getWidth();

    public abstract int getHeight();

    public abstract Drawable getDrawable();

    public abstract int getAlpha();

    public abstract Sticker setAlpha(int alpha);

    /**
     * Does nothing here; a subclass that holds resources can free them by overriding it.
     */
    public void release() {

    }

    /**
     * A locked sticker can be selected but not dragged, zoomed or rotated.
     */
    public boolean isUnlocked() {
        return unlocked;
    }

    public void setUnlocked(boolean unlocked) {
        this.unlocked = unlocked;
    }

    public boolean isStateSaved(int key) {
        return savedStates.contains(key);
    }

    /**
     * Keys are only ever added, so once marked, isStateSaved returns true for that key for the
     * sticker's whole life.
     */
    public void markStateSaved(int key) {
        savedStates.add(key);
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }
}
