/*
 * Keeps two lists of history items, each a sticker plus an operation type, and applies or reverts
 * them on a StickerView. addOperation appends to the undo list, empties the redo list and passes
 * the type to the sticker's clearStack. undo and redo move the newest item across and call the
 * sticker's matching per-type undo or redo method. Both then invalidate and relayout the view and
 * tell the optional listener whether undo and redo are available. Types 1 and 3 also raise the
 * operating flag, which only setOperating lowers again.
 */
package sticker;

import com.xiaopo.flying.sticker.StickerView;

import java.util.ArrayList;
import java.util.List;

/**
 * History of sticker operations. redo() replays the newest item from redoStack and moves it to
 * undoStack; undo() does the reverse with undoStack.
 */
public class StickerHistory {

    /**
     * Item and sticker of the latest undo or redo; they persist between calls.
     */
    private Sticker currentSticker;
    private HistoryItem currentHistoryItem;

    private List<HistoryItem> undoStack = new ArrayList<>();
    private List<HistoryItem> redoStack = new ArrayList<>();
    private HistoryListener listener = null;
    /**
     * The view every replay acts on, fixed at construction.
     */
    private StickerView stickerView;
    /**
     * Assigned only when the current sticker is a TextSticker; otherwise it keeps its previous
     * value.
     */
    private TextSticker currentTextSticker;
    /**
     * Raised by add and remove replays (types 1 and 3); callers reset it through setOperating.
     */
    private boolean operating = false;

    public StickerHistory(StickerView stickerView) {
        this.stickerView = stickerView;
    }

    /**
     * Records an operation already applied to the sticker. Example: after adding a and b and one
     * undo, undoStack is [a] and redoStack is [b]. Adding c then gives undoStack [a, c] and an
     * empty redoStack, because a new operation discards everything that could be redone.
     */
    public void addOperation(Sticker sticker, int type) {
        HistoryItem item = new HistoryItem();
        item.setType(type);
        item.setSticker(sticker);

        undoStack.add(item);

        redoStack.clear();
        // The sticker's clearStack gets the same type as the discarded redo items.
        sticker.clearStack(type);
        if (listener != null) {
            listener.onUndoStateChanged(true);
            listener.onRedoStateChanged(false);
        }
    }

    public boolean canUndo() {
        // True while either list holds an item, so it can stay true after redo() reports no redo.
        return (undoStack.size() > 0) || (redoStack.size() > 0);
    }

    public boolean isOperating() {
        return operating;
    }

    public void redo() {

        // With an empty redoStack, nothing is replayed and only the final availability report
        // runs.
        if (redoStack.size() > 0) {
            // Take the newest item, append it to undoStack, then drop it from redoStack.
            currentHistoryItem = redoStack.get(redoStack.size() - 1);
            undoStack.add(currentHistoryItem);
            redoStack.remove(redoStack.size() - 1);
            currentSticker = currentHistoryItem.getSticker();
            if (currentSticker instanceof TextSticker) {
                currentTextSticker = (TextSticker) currentHistoryItem.getSticker();
            }
            // the case labels are the operation types given to addOperation
            switch (currentHistoryItem.getType()) {
                // Redoing an add puts the sticker back on the view and applies its latest stored
                // matrix.
                case 1: {
                    operating = true;
                    stickerView.addSticker(currentSticker);
                    currentSticker.setMatrix(currentSticker.peekMatrix());
                }
                break;
                // Redoing a removal takes the sticker off the view again.
                case 3: {
                    operating = true;
                    stickerView.remove(currentSticker);
                }
                break;
                case 4:

                    currentSticker.setMatrix(currentSticker.redoMatrix());

                    break;
                case 5:
                    // redoTextColor and undoTextColor move values between the redoTextColors and
                    // textColors lists of HistoryStacks.
                    currentTextSticker.setTextColor(currentTextSticker.redoTextColor());
                    stickerView.replace(currentTextSticker, true);
                    break;
                case 6:

                    // Type 6 sets the size without resizeText or replace, unlike types 7 and 8.
                    currentTextSticker.setTextSize(currentTextSticker.redoTextSize());
                    break;
                case 7:

                    currentTextSticker.setTypeface(currentTextSticker.redoTypeface());
                    // resizeText runs after the typeface or text is set and before the view
                    // replaces the sticker.
                    currentTextSticker.resizeText();
                    stickerView.replace(currentTextSticker, true);
                    break;

                case 8:

                    currentTextSticker.setText(currentTextSticker.redoText());
                    currentTextSticker.resizeText();
                    stickerView.replace(currentTextSticker, true);
                    break;
                case 9:

                    // Types 9 and 10 both go through stickerView.flip, with values from different
                    // history pairs.
                    stickerView.flip(currentSticker, currentSticker.redoVerticalFlip());
                    break;
                case 10:
                    stickerView.flip(currentSticker, currentSticker.redoHorizontalFlip());
                    break;
                case 11:
                    stickerView.setStickerIndex(currentSticker, currentSticker.redoStickerIndex());
                    break;
                case 12:
                    currentSticker.setAlpha(currentSticker.redoAlpha());
                    break;
                case 13: {
                    currentTextSticker.setStrokeWidth(currentSticker.redoStrokeWidth());
                }
                break;
                case 14:
                    currentTextSticker.setStrokeColor(currentSticker.redoStrokeColor());
                    break;
                case 15:
                    // This case uses redoStrokeAlpha, and undo() uses undoStrokeAlpha for the same
                    // type.
                    currentTextSticker.setStrokeAlpha(currentSticker.redoStrokeAlpha());
                    break;
                default:
                    break;

            }
            // Repaint and relayout follow every replayed item, whatever its type.
            stickerView.invalidate();
            stickerView.requestLayout();
            if (listener != null) {
                // The replayed item now sits on undoStack, so undo is available.
                listener.onUndoStateChanged(true);
            }
        }
        // Also runs when nothing was redone, so calling redo on an empty stack still reports that
        // no redo is possible.
        if (redoStack.size() <= 0 && listener != null) {
            listener.onRedoStateChanged(false);
        }
    }

    public void setListener(HistoryListener listener) {
        this.listener = listener;
    }

    public void setOperating(boolean operating) {
        this.operating = operating;
    }

    public void undo() {
        // An empty undoStack skips straight to the final availability report.
        if (undoStack.size() > 0) {

            // Mirror of redo(): the newest undoStack item moves onto redoStack.
            currentHistoryItem = undoStack.get(undoStack.size() - 1);
            redoStack.add(currentHistoryItem);
            undoStack.remove(undoStack.size() - 1);
            currentSticker = currentHistoryItem.getSticker();
            if (currentSticker instanceof TextSticker) {
                currentTextSticker = (TextSticker) currentHistoryItem.getSticker();
            }
            // the case labels are the operation types given to addOperation
            switch (currentHistoryItem.getType()) {
                // Undoing an add removes the sticker from the view. Undoing a removal (type 3)
                // re-adds it with its latest stored matrix.
                case 1: {
                    operating = true;
                    stickerView.remove(currentSticker);
                }
                break;
                case 3: {
                    operating = true;
                    stickerView.addSticker(currentSticker);
                    currentSticker.setMatrix(currentSticker.peekMatrix());
                }
                break;
                case 4:
                    currentSticker.setMatrix(currentSticker.undoMatrix());

                    break;
                case 5:

                    currentTextSticker.setTextColor(currentTextSticker.undoTextColor());
                    stickerView.replace(currentTextSticker, true);
                    break;
                case 6:

                    currentTextSticker.setTextSize(currentTextSticker.undoTextSize());
                    break;
                case 7:

                    currentTextSticker.setTypeface(currentTextSticker.undoTypeface());
                    currentTextSticker.resizeText();
                    stickerView.replace(currentTextSticker, true);
                    break;

                case 8:

                    currentTextSticker.setText(currentTextSticker.undoText());
                    currentTextSticker.resizeText();
                    stickerView.replace(currentTextSticker, true);
                    break;
                case 9:

                    stickerView.flip(currentSticker, currentSticker.undoVerticalFlip());
                    break;
                case 10:
                    stickerView.flip(currentSticker, currentSticker.undoHorizontalFlip());
                    break;
                case 11:
                    stickerView.setStickerIndex(currentSticker, currentSticker.undoStickerIndex());
                    break;
                case 12:
                    currentSticker.setAlpha(currentSticker.undoAlpha());
                    break;
                case 13:
                    currentTextSticker.setStrokeWidth(currentSticker.undoStrokeWidth());
                    break;
                case 14:
                    currentTextSticker.setStrokeColor(currentSticker.undoStrokeColor());
                    break;
                case 15:
                    currentTextSticker.setStrokeAlpha(currentSticker.undoStrokeAlpha());
                    break;
                default:
                    break;

            }
            stickerView.invalidate();
            stickerView.requestLayout();
            if (listener != null) {
                // The undone item now sits on redoStack, so redo is available.
                listener.onRedoStateChanged(true);
            }
        }
        // Reports that no undo is possible once undoStack is empty, including when undo was called
        // on an empty stack.
        if (undoStack.size() <= 0 && listener != null) {
            listener.onUndoStateChanged(false);
        }
    }
}
