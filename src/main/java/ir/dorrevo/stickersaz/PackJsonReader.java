/*
 * Parses sticker pack JSON from a stream into StickerPack objects with Android's streaming
 * JsonReader, validating as it goes. readPack expects a single pack object, and readPacks expects
 * a wrapper object holding a sticker_packs array plus store links. Both close the reader, and with
 * it the stream, when they finish. readPackList calls readPackObject for each array element, which
 * calls readStickers for its stickers array. One cursor is threaded through all three, so each
 * must leave it just past the value it consumed. Any broken rule raises IllegalStateException and
 * no partial result is returned.
 */
package ir.dorrevo.stickersaz;

import android.text.TextUtils;
import android.util.JsonReader;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

class PackJsonReader {

    static StickerPack readPack(InputStream contentsInputStream)
            throws IOException, IllegalStateException {
        try (JsonReader reader = new JsonReader(new InputStreamReader(contentsInputStream))) {
            return readPackObject(reader);
        }
    }

    static List<StickerPack> readPacks(InputStream contentsInputStream)
            throws IOException, IllegalStateException {
        try (JsonReader reader = new JsonReader(new InputStreamReader(contentsInputStream))) {
            return readPackList(reader);
        }
    }

    private static StickerPack readPackObject(JsonReader reader)
            throws IOException, IllegalStateException {
        // Fields start null so the checks after the loop can tell absent keys apart.
        // imageDataVersion instead starts at "-1", the value kept when the key is missing.
        String identifier = null;
        String name = null;
        String publisher = null;
        String imageDataVersion = "-1";
        boolean avoidCache = false;
        boolean animatedStickerPack = false;
        String trayImageFile = null;
        String publisherEmail = null;
        String publisherWebsite = null;
        String privacyPolicyWebsite = null;
        String licenseAgreementWebsite = null;
        List<Sticker> stickers = null;
        reader.beginObject();
        while (reader.hasNext()) {
            // Keys may come in any order, and a key seen twice keeps its last value. Unknown keys
            // are skipped here, unlike readPackList and readStickers, which reject them.
            switch (reader.nextName()) {
                case "identifier":
                    identifier = reader.nextString();
                    break;
                case "name":
                    name = reader.nextString();
                    break;
                case "publisher":
                    publisher = reader.nextString();
                    break;
                case "image_data_version":
                    imageDataVersion = reader.nextString();
                    break;
                case "avoid_cache":
                    avoidCache = reader.nextBoolean();
                    break;
                case "animated_sticker_pack":
                    animatedStickerPack = reader.nextBoolean();
                    break;
                case "tray_image_file":
                    trayImageFile = reader.nextString();
                    break;
                case "publisher_email":
                    publisherEmail = reader.nextString();
                    break;
                case "publisher_website":
                    publisherWebsite = reader.nextString();
                    break;
                case "privacy_policy_website":
                    privacyPolicyWebsite = reader.nextString();
                    break;
                case "license_agreement_website":
                    licenseAgreementWebsite = reader.nextString();
                    break;
                case "stickers":
                    stickers = readStickers(reader);
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        // Validation runs only after the whole object has been read, so the first failing check,
        // in this order, names the error.
        if (TextUtils.isEmpty(identifier)) {
            throw new IllegalStateException("identifier cannot be empty");
        }
        if (TextUtils.isEmpty(name)) {
            throw new IllegalStateException("name cannot be empty");
        }
        if (TextUtils.isEmpty(publisher)) {
            throw new IllegalStateException("publisher cannot be empty");
        }
        if (TextUtils.isEmpty(trayImageFile)) {
            throw new IllegalStateException("tray_image_file cannot be empty");
        }
        if (stickers == null || stickers.size() == 0) {
            throw new IllegalStateException("sticker list is empty");
        }
        // Rejects identifiers containing ".." or "/", so the identifier cannot name a path beyond
        // a single directory level, as the message states.
        if (identifier.contains("..") || identifier.contains("/")) {
            throw new IllegalStateException("identifier should not contain .. or / to prevent directory traversal");
        }

        // A key present with an empty value is replaced by "1"; a missing key keeps "-1".
        if (imageDataVersion.isEmpty()) {
            imageDataVersion = "1";
        }

        if (TextUtils.isEmpty(imageDataVersion)) {
            throw new IllegalStateException("image_data_version should not be empty");
        }

        // endObject is reached only after validation passes, so when a check throws, the reader is
        // left inside the object. The try-with-resources in the public entry points still closes
        // it.
        reader.endObject();
        // Values the JSON does not carry are fixed: row id -1, the literal "PACK", and false, null
        // or 0 for the rest. Stickers are attached afterwards.
        StickerPack stickerPack = new StickerPack(-1L, identifier, name, publisher, imageDataVersion,
                avoidCache, trayImageFile, publisherEmail, publisherWebsite, privacyPolicyWebsite,
                licenseAgreementWebsite, false, null, 0,
                0, false, animatedStickerPack, "PACK",
                null);
        stickerPack.setStickers(stickers);
        return stickerPack;
    }

    private static List<StickerPack> readPackList(JsonReader reader)
            throws IOException, IllegalStateException {
        List<StickerPack> stickerPackList = new ArrayList<>();
        // Top-level keys other than the three below raise an error rather than being skipped.
        reader.beginObject();
        String androidPlayStoreLink = null;
        String iosAppStoreLink = null;
        while (reader.hasNext()) {
            String name = reader.nextName();
            if ("android_play_store_link".equals(name)) {
                androidPlayStoreLink = reader.nextString();
            } else if ("ios_app_store_link".equals(name)) {
                iosAppStoreLink = reader.nextString();
            } else if ("sticker_packs".equals(name)) {
                reader.beginArray();
                while (reader.hasNext()) {
                    stickerPackList.add(readPackObject(reader));
                }
                reader.endArray();
            } else {
                throw new IllegalStateException("unknown field in json: " + name);
            }
        }
        reader.endObject();
        // Reached by an object with no sticker_packs key as well as by one with an empty array.
        if (stickerPackList.size() == 0) {
            throw new IllegalStateException("sticker pack list cannot be empty");
        }
        // Store links are read at the top level and copied onto every pack after parsing, so key
        // order does not matter. For example, links that appear after the array still reach all
        // packs.
        for (StickerPack stickerPack : stickerPackList) {
            stickerPack.setAndroidPlayStoreLink(androidPlayStoreLink);
            stickerPack.setIosAppStoreLink(iosAppStoreLink);
        }
        return stickerPackList;
    }

    @NonNull
    private static List<Sticker> readStickers(JsonReader reader) throws IOException, IllegalStateException {
        reader.beginArray();
        List<Sticker> stickerList = new ArrayList<>();
        while (reader.hasNext()) {
            String imageName = null;
            // Emojis default to an empty list, so a sticker without an emojis key is still
            // accepted.
            List<String> emojis = new ArrayList<>(2);
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if ("image_file".equals(name)) {
                    imageName = reader.nextString();
                } else if ("emojis".equals(name)) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        emojis.add(reader.nextString());
                    }
                    reader.endArray();
                } else {
                    throw new IllegalStateException("unknown field in json: " + name);
                }
            }
            reader.endObject();
            // Each sticker needs a non-empty image_file that ends in .webp and contains no ".." or
            // "/". For example, "a.webp" passes, while "a.png" and "../a.webp" are rejected.
            if (TextUtils.isEmpty(imageName)) {
                throw new IllegalStateException("sticker image_file cannot be empty");
            }
            if (!imageName.endsWith(".webp")) {
                throw new IllegalStateException("image file for stickers should be webp files, image file is: " + imageName);
            }
            if (imageName.contains("..") || imageName.contains("/")) {
                throw new IllegalStateException("the file name should not contain .. or / to prevent directory traversal, image file is:" + imageName);
            }
            // Every parsed sticker gets id -1 and the same trailing null and false values.
            stickerList.add(new Sticker(-1, imageName, emojis, null,
                    false, false));
        }
        reader.endArray();
        return stickerList;
    }
}
