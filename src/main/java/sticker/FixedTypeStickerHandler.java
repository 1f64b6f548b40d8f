package sticker;

/**
 * Passes 1 to StickerView.flipCurrentSticker on finger-up through BaseStickerHandler.
 */
public class FixedTypeStickerHandler extends BaseStickerHandler {

    @Override
    protected int getActionType() {
        return 1;
    }
}
