/*
 * Builds sticker pack JSON with org.json and writes it to contents.json files, using the key names
 * PackJsonReader parses. buildPackJson turns one pack into an object and is reused by two writers.
 * writePacksIndex wraps all packs with store links into one index file, and writePackFiles writes
 * a single pack with a device-prefixed identifier into that pack's own subdirectory.
 * buildTelegramPackJson returns a smaller object and is only returned, never written, here. JSON
 * and IO errors are printed and swallowed, so callers get no signal of a partial object or file.
 */
package ir.dorrevo.stickersaz;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PackJsonWriter {

    static JSONObject buildPackJson(Context context, StickerPack stickerPack, boolean isShared) {

        JSONArray stickersArray = new JSONArray();

        for (Sticker sticker : stickerPack.getStickers()) {
            JSONObject stickerObject = new JSONObject();
            try {
                JSONArray emojiArray = new JSONArray();

                // A sticker with no emojis gets the two fixed fallback values below, so every
                // written sticker has a non-empty emojis array.
                if (sticker.emojiList.size() > 0) {
                    for (String emoji : sticker.emojiList) {
                        emojiArray.put(emoji);
                    }

                } else {
                    emojiArray.put("\uD83D\uDE04");
                    emojiArray.put("\uD83D\uDE00");

                }
                stickerObject.put("image_file", sticker.fileName);
                stickerObject.put("emojis", emojiArray);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            stickersArray.put(stickerObject);
        }

        // A pack with no image data version is given "1" on the passed object itself, not only in
        // the output.
        if (stickerPack.imageDataVersion == null) {
            stickerPack.imageDataVersion = "1";
        }

        JSONObject packJson = new JSONObject();

        // With isShared the identifier becomes "shared_" + device id + "_" + identifier; otherwise
        // it is written unchanged.
        String identifierPrefix = isShared ? "shared_" + new StorageHelper(context).
                getDeviceId() + "_" : "";

        try {
            packJson.put("identifier", identifierPrefix + stickerPack.identifier);
            packJson.put("name", stickerPack.name);
            packJson.put("publisher", stickerPack.publisher);
            packJson.put("image_data_version", stickerPack.imageDataVersion);
            packJson.put("avoid_cache", stickerPack.avoidCache);
            packJson.put("animated_sticker_pack", stickerPack.animatedStickerPack);
            // The tray file name is always written as the literal tray_image.png, whatever the
            // pack holds.
            packJson.put("tray_image_file", "tray_image.png");
            packJson.put("publisher_email", stickerPack.publisherEmail);
            packJson.put("publisher_website", stickerPack.publisherWebsite);
            packJson.put("privacy_policy_website", stickerPack.privacyPolicyWebsite);
            packJson.put("license_agreement_website", stickerPack.licenseAgreementWebsite);
            packJson.put("stickers", stickersArray);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return packJson;
    }

    static JSONObject buildTelegramPackJson(Context context, StickerPack stickerPack) {

        JSONArray stickersArray = new JSONArray();

        for (Sticker sticker : stickerPack.getStickers()) {
            JSONObject stickerObject = new JSONObject();
            try {
                // Emoji arrays are always written empty here. The pack-level keys below also
                // differ from buildPackJson: there is no image data version, cache or tray entry,
                // and is_telegram_set and telegram_set_name are added instead.
                JSONArray emojiArray = new JSONArray();

                stickerObject.put("image_file", sticker.fileName);
                stickerObject.put("emojis", emojiArray);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            stickersArray.put(stickerObject);
        }

        JSONObject packJson = new JSONObject();

        // Unlike buildPackJson, the device id prefix is always added, with no "shared_" part.
        String identifierPrefix = new StorageHelper(context).getDeviceId() + "_";

        try {
            packJson.put("identifier", identifierPrefix + stickerPack.identifier);
            packJson.put("name", stickerPack.name);
            packJson.put("publisher", stickerPack.publisher);
            packJson.put("animated_sticker_pack", stickerPack.animatedStickerPack);
            packJson.put("is_telegram_set", stickerPack.isTelegramSet);
            packJson.put("telegram_set_name", stickerPack.telegramSetName);
            packJson.put("stickers", stickersArray);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return packJson;
    }

    void writePacksIndex(Context context, List<StickerPack> stickerPacks) {
        StorageHelper helper = new StorageHelper(context);
        // The path is the app directory string followed directly by contents.json, so
        // getAppDirectory must return a path ending in a separator.
        String jsonPath = helper.getAppDirectory() + "contents.json";

        JSONArray stickerPacksArray = new JSONArray();

        for (StickerPack stickerPack : stickerPacks) {
            // isShared is false, so identifiers in the index carry no device prefix.
            stickerPacksArray.put(buildPackJson(context, stickerPack, false));
        }

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("android_play_store_link", helper.getPlayStoreLink());
            jsonObject.put("ios_app_store_link", "");
            jsonObject.put("sticker_packs", stickerPacksArray);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The whole document is serialized in memory and written in one call, replacing any
        // existing file at that path.
        try (FileOutputStream fileOutputStream = new FileOutputStream(new File(jsonPath))) {
            fileOutputStream.write(jsonObject.toString().getBytes());

            fileOutputStream.flush();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    void writePackFiles(Context context, StickerPack stickerPack) {
        String jsonPath = new StorageHelper(context).
                getSubdirectoryPath(stickerPack.identifier) + "contents.json";

        // Shared mode prefixes the identifier inside the JSON, while the subdirectory is still
        // chosen by the unprefixed identifier.
        JSONObject jsonObject = buildPackJson(context, stickerPack,true);

        try (FileOutputStream fileOutputStream = new FileOutputStream(jsonPath)) {
            fileOutputStream.write(jsonObject.toString().getBytes());

            fileOutputStream.flush();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
