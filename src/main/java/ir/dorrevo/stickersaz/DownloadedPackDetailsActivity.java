/*
 * Shows a pack already stored on the device and lets the user send it to WhatsApp. onCreate takes
 * the pack from the intent, fills in its stickers from the database when the sender left them out,
 * and hands it to DownloadedStickerListAdapter with the ad settings. The adapter reports sticker
 * taps and a shown banner through stickerListener; a tap opens the sticker file in a dialog whose
 * button runs addToWhatsApp, and WhatsApp's answer returns in onActivityResult under request code
 * 3. The banner id kept by the listener lets onDestroy release the banner.
 */
package ir.dorrevo.stickersaz;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.tapsell.plus.TapsellPlus;

import java.util.ArrayList;
import java.util.List;

/**
 * A downloaded or imported pack (extra "stickerPack"): its header and its stickers from
 * StickerSaz/<identifier>/. MainActivity's import sends the pack with its stickers (and
 * "importedPack"); DownloadedPacksActivity sends it without, so they are read from its stickers
 * rows. A tapped sticker opens in StickerDetailsDialog, whose WhatsApp button adds the pack to
 * WhatsApp the way PackManagerActivity does: the contents.json index, then ENABLE_STICKER_PACK.
 */
public class DownloadedPackDetailsActivity extends AppCompatActivity {

    private StorageHelper storage;
    private StickerPack pack;
    /**
     * Stays null until the adapter reports a banner, which tells onDestroy whether there is one to
     * release.
     */
    private String bannerResponseId = null;
    private ViewGroup bannerContainer;

    private final DownloadedStickerListAdapter.StickerClickListener stickerListener =
            new DownloadedStickerListAdapter.StickerClickListener() {
        @Override
        public void onStickerOpen(int position) {
            // The path is the pack folder plus the file name held in the sticker row or in the
            // parcel.
            String path = storage.getSubdirectoryPath(pack.identifier) + pack.getStickers().get(position).fileName;
            new StickerDetailsDialog(DownloadedPackDetailsActivity.this, R.style.Theme_AppCompat_Light_Dialog_Alert,
                    path, imageUrl -> addToWhatsApp()).show();
        }

        @Override
        public void onBannerShown(String responseId, ViewGroup container) {
            bannerResponseId = responseId;
            bannerContainer = container;
        }
    };

    private List<Sticker> loadStickers(long packId) {
        List<Sticker> stickers = new ArrayList<>();
        SQLiteDatabase database = new StickerDatabaseHelper(getApplicationContext()).getReadableDatabase();
        // ORDER BY _id lists stickers in the order their rows were inserted.
        Cursor cursor = database.rawQuery("SELECT _id, imagefile FROM stickers WHERE packId = ? ORDER BY _id",
                new String[]{String.valueOf(packId)});
        while (cursor.moveToNext()) {
            // Stickers read here carry no emoji.
            stickers.add(new Sticker(cursor.getLong(0), cursor.getString(1), new ArrayList<>(), null, false, false));
        }
        cursor.close();
        return stickers;
    }

    /**
     * The index gets this pack's current state (an older entry with its identifier is dropped),
     * then WhatsApp is asked to add it; a refusal comes back in onActivityResult.
     */
    private void addToWhatsApp() {
        List<StickerPack> packs = storage.loadStickerPacks();
        if (packs == null) {
            packs = new ArrayList<>();
        }
        // Only the first entry with this identifier is removed; the current pack is then appended
        // at the end of the list.
        for (int i = 0; i < packs.size(); i++) {
            if (packs.get(i).identifier.equals(pack.identifier)) {
                packs.remove(i);
                break;
            }
        }
        packs.add(pack);
        // The index is written before WhatsApp is asked, since the content provider reads
        // contents.json when WhatsApp queries the pack.
        new PackJsonWriter().writePacksIndex(getApplicationContext(), packs);
        try {
            // Request code 3 is the one onActivityResult checks.
            startActivityForResult(storage.createEnableStickerPackIntent(pack.identifier, pack.name), 3);
        } catch (ActivityNotFoundException e) {
            storage.showAddToWhatsAppError();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downloaded_pack_details);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        storage = new StorageHelper(this);
        SettingsStore settings = new SettingsStore(this);

        pack = getIntent().getParcelableExtra("stickerPack");
        // A null sticker list, not an empty one, marks a pack that was sent without its stickers.
        if (pack.getStickers() == null) {
            pack.setStickers(loadStickers(pack.id));
        }

        // The header, and the ad row after it when ads are on, span the whole row.
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        // With ads on and a span count of 4, positions 0 and 1 take all 4 columns and every
        // sticker from position 2 takes one.
        int headerCount = settings.isAdShowEnabled() ? 2 : 1;
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return position < headerCount ? layoutManager.getSpanCount() : 1;
            }
        });
        recyclerView.setAdapter(new DownloadedStickerListAdapter(this, pack, settings.isAdShowEnabled(),
                settings.isLocalAdShowEnabled(), settings.getAdFilename(), settings.getAdLink(), stickerListener));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancel without "validation_error" means the user backed out, so no message is shown.
        if (requestCode == 3 && resultCode == RESULT_CANCELED && data != null
                && data.getStringExtra("validation_error") != null) {
            storage.showAddToWhatsAppError();
        }
    }

    @Override
    public void onDestroy() {
        if (bannerResponseId != null) {
            TapsellPlus.destroyStandardBanner(this, bannerResponseId, bannerContainer);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
