/*
 * Pairs one sticker with the operation type that StickerHistory switches on during undo and redo.
 */
package sticker;

public class HistoryItem {
    Sticker sticker;
    int type;

    public Sticker getSticker() {
        return sticker;
    }

    public void setSticker(Sticker sticker) {
        this.sticker = sticker;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
