/*
 * Round-trips two packs through PackJsonWriter.writePacksIndex and StorageHelper.loadStickerPacks,
 * checking that the index keeps pack order, names, publisher, the animated flag, sticker order and
 * emoji. It also checks the values the writer fills in whatever the pack holds: image data version
 * "1", tray file tray_image.png, and two default emoji for a sticker that has none.
 */
package ir.dorrevo.stickersaz;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PackJsonWriterTest {

    /**
     * Every pack gets two stickers: the first with the given emoji, the second with none so the
     * writer's defaults can be checked.
     */
    private static StickerPack pack(String identifier, boolean animated, String... emojis) {
        StickerPack pack = new StickerPack(7, identifier, "Name " + identifier, "Me", animated,
                false, false, null, false);
        List<Sticker> stickers = new ArrayList<>();
        stickers.add(new Sticker(1, "01_" + identifier + ".webp", new ArrayList<>(List.of(emojis)), null, false, false));
        stickers.add(new Sticker(2, "02_" + identifier + ".webp", new ArrayList<>(), null, false, false));
        pack.setStickers(stickers);
        return pack;
    }

    @Test
    public void indexWrittenForWhatsAppReadsBackAsTheSamePacks() {
        Context context = RuntimeEnvironment.getApplication();
        // The second pack is animated, so the animatedStickerPack flag is checked both ways.
        List<StickerPack> written = List.of(pack("p1", false, "\uD83D\uDE0A"), pack("p2", true, "a", "b"));
        new PackJsonWriter().writePacksIndex(context, written);

        List<StickerPack> read = new StorageHelper(context).loadStickerPacks();

        assertEquals(2, read.size());
        for (int i = 0; i < 2; i++) {
            StickerPack w = written.get(i), r = read.get(i);
            assertEquals(w.identifier, r.identifier);
            assertEquals(w.name, r.name);
            assertEquals(w.publisher, r.publisher);
            // The version is always read back as "1", since the StickerPack passed in has no
            // version to copy.
            assertEquals("1", r.imageDataVersion);
            assertEquals(w.animatedStickerPack, r.animatedStickerPack);
            assertEquals("tray_image.png", r.trayImageFile);
            assertEquals(w.getStickers().size(), r.getStickers().size());
            assertEquals(w.getStickers().get(0).fileName, r.getStickers().get(0).fileName);
            assertEquals(w.getStickers().get(0).emojiList, r.getStickers().get(0).emojiList);
        }
        // A sticker with no emoji is written with two default ones.
        assertEquals(List.of("\uD83D\uDE04", "\uD83D\uDE00"), read.get(0).getStickers().get(1).emojiList);
    }
}
