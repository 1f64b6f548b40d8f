package sticker;

import com.xiaopo.flying.sticker.StickerView;

/**
 * Passes 1 to StickerView.flipCurrentSticker on finger-up through BaseStickerHandler.
 */
public class FixedTypeStickerHandler extends BaseStickerHandler {

    @Override
    protected int getFlipDirection() {
        return StickerView.FLIP_HORIZONTALLY;
    }
}
