/*
 * Checks the two ways a StickerPack is built: Gson parsing of a server reply, and a Parcel round
 * trip through CREATOR with its sticker list.
 */
package ir.dorrevo.stickersaz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StickerPackTest {

    @Test
    public void serverJsonWithoutTypeGivesAPackRow() {
        // The reply has no type field, yet the pack's type comes out as "PACK". Snake_case keys
        // fill likeCount and likedByUser. The total size sums the sticker sizes: 100 + 50 = 150.
        StickerPack pack = new Gson().fromJson("{\"id\":5,\"identifier\":\"p5\",\"like_count\":3,"
                + "\"liked_by_user\":true,\"stickers\":[{\"image_file\":\"01.webp\",\"size\":100},"
                + "{\"image_file\":\"02.webp\",\"size\":50}]}", StickerPack.class);
        assertEquals("PACK", pack.type);
        assertEquals(3, pack.likeCount);
        assertTrue(pack.likedByUser);
        assertEquals("02.webp", pack.getStickers().get(1).fileName);
        assertEquals(150, pack.getTotalSize());
    }

    @Test
    public void parcelCarriesThePackAndItsStickers() {
        StickerPack pack = new StickerPack(9, "p9", "Cats", "Me", true, true, true, "set9", false);
        List<Sticker> stickers = new ArrayList<>();
        stickers.add(new Sticker(4, "01_p9.webp", new ArrayList<>(List.of("a")), null, true, false));
        pack.setStickers(stickers);
        Parcel parcel = Parcel.obtain();
        pack.writeToParcel(parcel, 0);
        // The parcel is rewound to 0, otherwise CREATOR would start reading at the end of what was
        // written.
        parcel.setDataPosition(0);

        StickerPack copy = StickerPack.CREATOR.createFromParcel(parcel);

        assertEquals(9, copy.id);
        assertEquals("set9", copy.telegramSetName);
        assertTrue(copy.animatedStickerPack && copy.isCreatedStickerSet && copy.isTelegramSet);
        assertEquals("PACK", copy.type);
        assertEquals("01_p9.webp", copy.getStickers().get(0).fileName);
        assertTrue(copy.getStickers().get(0).isAddedToTelegram);
    }
}
