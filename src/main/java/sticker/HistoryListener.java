/*
 * Receives StickerHistory's reports of whether undo and redo are available.
 */
package sticker;

public interface HistoryListener {
    void onUndoStateChanged(boolean canUndo);

    void onRedoStateChanged(boolean canRedo);
}
