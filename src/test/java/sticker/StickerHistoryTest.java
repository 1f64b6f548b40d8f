/*
 * Tests StickerHistory on a 400×400 StickerView that holds one blank 100×100 DrawableSticker,
 * recorded as an add. Each step records two things: the sticker's own pushed matrix or text
 * colour, and an operation entry in the history. undo and redo then move through both together.
 * The listener turns every change in undo or redo availability into a line in states, so a test
 * can read the last transition. Tests trace moves, the add itself, text colour, a new step after
 * an undo, and an empty history.
 */
package sticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.xiaopo.flying.sticker.StickerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StickerHistoryTest {
    private StickerView view;
    private StickerHistory history;
    private final List<String> states = new ArrayList<>();
    private Sticker sticker;

    @Before
    public void setUp() {
        // Measured and laid out first, so the view has its 400×400 size before any sticker is
        // added.
        view = new StickerView(RuntimeEnvironment.getApplication(), null);
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 400);
        history = new StickerHistory(view);
        history.setListener(new HistoryListener() {
            @Override
            public void onUndoStateChanged(boolean canUndo) {
                states.add("undo " + canUndo);
            }

            @Override
            public void onRedoStateChanged(boolean canRedo) {
                states.add("redo " + canRedo);
            }
        });
        sticker = new DrawableSticker(new BitmapDrawable(null, Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
        view.addSticker(sticker);
        // as the editor records an add: the entry and the matrix baseline
        history.addOperation(sticker, 1);
        // The baseline matrix that undoing the first move returns to.
        sticker.pushMatrix(sticker.getMatrix());
    }

    /**
     * Shifts the sticker dx pixels to the right and records it the way setUp records the add: the
     * sticker's matrix history first, then operation 4. It returns the new matrix for comparisons.
     */
    private Matrix move(float dx) {
        Matrix moved = new Matrix(sticker.getMatrix());
        moved.postTranslate(dx, 0);
        sticker.setMatrix(moved);
        sticker.pushMatrix(moved);
        history.addOperation(sticker, 4);
        return moved;
    }

    @Test
    public void undoStepsBackThroughMovesAndTheAddAndRedoReplaysThem() {
        Matrix start = new Matrix(sticker.getMatrix());
        Matrix moved = move(50);
        // Cleared so the assertions below see only the notifications sent by undo and redo.
        states.clear();

        history.undo();
        assertEquals(start, sticker.getMatrix());
        // The second undo reverses the add, so the sticker leaves the view.
        history.undo();
        assertEquals(0, view.getStickerCount());
        // The operating flag is still set after the add is undone, so the test clears it by hand
        // before redoing.
        assertTrue(history.isOperating());
        // With the add undone nothing is left to undo, so the last notification is "undo false".
        assertEquals("undo false", states.get(states.size() - 1));

        history.setOperating(false);
        history.redo();
        assertEquals(1, view.getStickerCount());
        // Redoing the add puts the sticker back at its starting matrix; the second redo replays
        // the move.
        assertEquals(start, sticker.getMatrix());
        history.redo();
        assertEquals(moved, sticker.getMatrix());
        assertEquals("redo false", states.get(states.size() - 1));
    }

    @Test
    public void aNewOperationDropsWhatWasUndone() {
        Matrix start = new Matrix(sticker.getMatrix());
        move(50);
        history.undo();
        // Trace: start, then +50, undo back to start, then -30. The new step drops the undone +50,
        // so the redo below has nothing to replay and the matrix stays at start − 30. One undo
        // then returns to start.
        Matrix other = move(-30);

        history.redo();
        assertEquals(other, sticker.getMatrix());
        history.undo();
        assertEquals(start, sticker.getMatrix());
    }

    @Test
    public void textColourComesBackThroughItsOwnHistoryList() {
        TextSticker text = new TextSticker(RuntimeEnvironment.getApplication());
        text.setText("hi");
        // Measures the text before the sticker is added, so it has a size in the view.
        text.resizeText();
        view.addSticker(text);
        // Colour history: BLACK is the baseline and RED is the change recorded as operation 5, so
        // undo returns BLACK and redo returns RED.
        text.pushTextColor(Color.BLACK);
        text.setTextColor(Color.RED);
        text.pushTextColor(Color.RED);
        history.addOperation(text, 5);

        history.undo();
        assertEquals(Color.BLACK, text.getTextColor());
        history.redo();
        assertEquals(Color.RED, text.getTextColor());
    }

    @Test
    public void emptyHistoryHasNothingToUndoOrRedo() {
        // A second history on the same view with no entries, so undo and redo do nothing and the
        // setUp sticker stays.
        StickerHistory empty = new StickerHistory(view);
        assertFalse(empty.canUndo());
        empty.undo();
        empty.redo();
        assertEquals(1, view.getStickerCount());
    }
}
