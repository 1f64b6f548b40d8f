/*
 * Checks HistoryStacks' matrix and stroke-alpha histories. Undo returns the entry before the
 * latest one, and redo brings back the one that was undone. A pushed matrix is stored as a copy,
 * clearStack(4) leaves nothing to redo, and undo with only one stroke-alpha entry throws
 * IndexOutOfBoundsException.
 */
package sticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.graphics.Matrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HistoryStacksTest {

    @Test
    public void matrixStepsBackAndForwardAndAPushedCopyStaysFixed() {
        HistoryStacks stacks = new HistoryStacks();
        Matrix first = new Matrix();
        Matrix second = new Matrix();
        second.setTranslate(10, 20);
        stacks.pushMatrix(first);
        stacks.pushMatrix(second);
        // Changes second after it was pushed; redo still gives translate(10, 20), which shows
        // pushMatrix stored a copy rather than the object.
        second.setTranslate(99, 99);

        assertEquals(first, stacks.undoMatrix());
        Matrix restored = stacks.redoMatrix();
        Matrix expected = new Matrix();
        expected.setTranslate(10, 20);
        assertEquals(expected, restored);
        assertEquals(expected, stacks.peekMatrix());
    }

    @Test
    public void clearingTheRestoreSideDropsUndoneSteps() {
        HistoryStacks stacks = new HistoryStacks();
        stacks.pushMatrix(new Matrix());
        stacks.pushMatrix(new Matrix());
        stacks.undoMatrix();
        // After this call, the redo on the next line has nothing left to return, and the test
        // expects it to throw instead of returning null.
        stacks.clearStack(4);
        assertThrows(IndexOutOfBoundsException.class, stacks::redoMatrix);
    }

    @Test
    public void strokeAlphaUndoNeedsAnEarlierValueAndComesBack() {
        HistoryStacks stacks = new HistoryStacks();
        stacks.pushStrokeAlpha(255);
        stacks.pushStrokeAlpha(100);
        assertEquals(255, stacks.undoStrokeAlpha());
        assertEquals(100, stacks.redoStrokeAlpha());

        HistoryStacks single = new HistoryStacks();
        single.pushStrokeAlpha(50);
        // One entry gives undo no earlier value to return, so the call throws
        // IndexOutOfBoundsException.
        assertThrows(IndexOutOfBoundsException.class, single::undoStrokeAlpha);
    }
}
