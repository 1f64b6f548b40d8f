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
        second.setTranslate(99, 99);

        assertEquals(first, stacks.redoMatrix());
        Matrix restored = stacks.undoMatrix();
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
        stacks.redoMatrix();
        stacks.clearStack(4);
        assertThrows(IndexOutOfBoundsException.class, stacks::undoMatrix);
    }

    @Test
    public void opacityUndoNeedsAnEarlierValueAndComesBack() {
        HistoryStacks stacks = new HistoryStacks();
        stacks.pushOpacity(255);
        stacks.pushOpacity(100);
        assertEquals(255, stacks.undoOpacity());
        assertEquals(100, stacks.undoOpacityRedo());

        HistoryStacks single = new HistoryStacks();
        single.pushOpacity(50);
        assertThrows(IndexOutOfBoundsException.class, single::undoOpacity);
    }
}
