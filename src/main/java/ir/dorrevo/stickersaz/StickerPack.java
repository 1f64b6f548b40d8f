/*
 * Holds one sticker pack's data in three forms: Gson fills it from the server's JSON by the
 * SerializedName keys, the app builds it with one of its constructors, and it travels between
 * screens as a Parcelable. writeToParcel and the Parcel constructor must list the fields in the
 * same order and with the same types. The stickers list is the only nested value and is carried as
 * Sticker parcelables. The type field tells a real pack from a marker row.
 */
package ir.dorrevo.stickersaz;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A pack: a local pack, a pack of the server's JSON (snake_case keys), or a list row marker whose
 * type is "FINISH" or "ERROR".
 */
class StickerPack implements Parcelable {
    @SerializedName("id")
    long id;
    @SerializedName("identifier")
    String identifier;
    @SerializedName("name")
    String name;
    @SerializedName("publisher")
    String publisher;
    @SerializedName("image_data_version")
    String imageDataVersion;
    @SerializedName("avoid_cache")
    boolean avoidCache;
    @SerializedName("tray_image_file")
    String trayImageFile;
    @SerializedName("publisher_email")
    String publisherEmail;
    @SerializedName("publisher_website")
    String publisherWebsite;
    @SerializedName("privacy_policy_website")
    String privacyPolicyWebsite;
    @SerializedName("license_agreement_website")
    String licenseAgreementWebsite;
    @SerializedName("is_telegram_set")
    boolean isTelegramSet;
    @SerializedName("telegram_set_name")
    String telegramSetName;
    @SerializedName("like_count")
    int likeCount;
    @SerializedName("download_count")
    int downloadCount;
    @SerializedName("liked_by_user")
    boolean likedByUser;
    @SerializedName("animated_sticker_pack")
    boolean animatedStickerPack;
    /**
     * The list adapters switch on it, so it must not be null. Gson runs this initializer through
     * the no-arg constructor when the JSON has no "type".
     */
    @SerializedName("type")
    String type = "PACK";
    @SerializedName("status")
    String status;
    @SerializedName("is_created_sticker_set")
    boolean isCreatedStickerSet;
    @SerializedName("is_downloaded_from_telegram")
    boolean isDownloadedFromTelegram;
    @SerializedName("is_edited")
    boolean isEdited;
    @SerializedName("ad_link")
    String adLink;
    @SerializedName("ad_filename")
    String adFilename;
    @SerializedName("android_play_store_link")
    private String androidPlayStoreLink;
    @SerializedName("ios_app_store_link")
    private String iosAppStoreLink;
    @SerializedName("stickers")
    private List<Sticker> stickers;

    /**
     * Used by Gson only; without it Gson would skip the field initializers.
     */
    private StickerPack() {
    }

    /**
     * Builds a marker row for the lists, such as "FINISH" or "ERROR". Every other field keeps its
     * default of null, zero or false, so stickers stays null.
     */
    StickerPack(String type) {
        this.type = type;
    }

    /**
     * Builds a local pack. type keeps its "PACK" initializer because this constructor does not set
     * it, and the server fields such as counts and links stay at their defaults.
     */
    StickerPack(long id, String identifier, String name, String publisher, boolean animatedStickerPack,
                boolean isCreatedStickerSet, boolean isTelegramSet, String telegramSetName,
                boolean isDownloadedFromTelegram) {
        this.id = id;
        this.identifier = identifier;
        this.name = name;
        this.publisher = publisher;
        this.animatedStickerPack = animatedStickerPack;
        this.isCreatedStickerSet = isCreatedStickerSet;
        this.isTelegramSet = isTelegramSet;
        this.telegramSetName = telegramSetName;
        this.isDownloadedFromTelegram = isDownloadedFromTelegram;
    }

    /**
     * Builds a pack from the server's values, except the ad, store-link, edit and origin fields
     * and the stickers, which stay at their defaults. type is taken as given, so the caller must
     * pass a non-null value for the list adapters.
     */
    StickerPack(long id, String identifier, String name, String publisher, String imageDataVersion,
                boolean avoidCache, String trayImageFile, String publisherEmail, String publisherWebsite,
                String privacyPolicyWebsite, String licenseAgreementWebsite, boolean isTelegramSet,
                String telegramSetName, int likeCount, int downloadCount, boolean likedByUser,
                boolean animatedStickerPack, String type, String status) {
        this.id = id;
        this.identifier = identifier;
        this.name = name;
        this.publisher = publisher;
        this.imageDataVersion = imageDataVersion;
        this.avoidCache = avoidCache;
        this.trayImageFile = trayImageFile;
        this.publisherEmail = publisherEmail;
        this.publisherWebsite = publisherWebsite;
        this.privacyPolicyWebsite = privacyPolicyWebsite;
        this.licenseAgreementWebsite = licenseAgreementWebsite;
        this.isTelegramSet = isTelegramSet;
        this.telegramSetName = telegramSetName;
        this.likeCount = likeCount;
        this.downloadCount = downloadCount;
        this.likedByUser = likedByUser;
        this.animatedStickerPack = animatedStickerPack;
        this.type = type;
        this.status = status;
    }

    /**
     * Reads in the same order writeToParcel writes.
     */
    private StickerPack(Parcel in) {
        // Booleans come back from single bytes, and any non-zero byte reads as true. A field read
        // out of turn shifts every later read, so a change here needs the same change in
        // writeToParcel.
        id = in.readLong();
        identifier = in.readString();
        name = in.readString();
        publisher = in.readString();
        imageDataVersion = in.readString();
        avoidCache = in.readByte() != 0;
        trayImageFile = in.readString();
        publisherEmail = in.readString();
        publisherWebsite = in.readString();
        privacyPolicyWebsite = in.readString();
        licenseAgreementWebsite = in.readString();
        isTelegramSet = in.readByte() != 0;
        telegramSetName = in.readString();
        likeCount = in.readInt();
        downloadCount = in.readInt();
        likedByUser = in.readByte() != 0;
        animatedStickerPack = in.readByte() != 0;
        type = in.readString();
        status = in.readString();
        isCreatedStickerSet = in.readByte() != 0;
        isDownloadedFromTelegram = in.readByte() != 0;
        isEdited = in.readByte() != 0;
        adLink = in.readString();
        adFilename = in.readString();
        androidPlayStoreLink = in.readString();
        iosAppStoreLink = in.readString();
        // Reads the list written by writeTypedList. A null list written there comes back as null
        // here.
        stickers = in.createTypedArrayList(Sticker.CREATOR);
    }

    /**
     * Returns the list given to setStickers itself, not a copy.
     */
    List<Sticker> getStickers() {
        return stickers;
    }

    /**
     * Keeps the given list itself, so later changes the caller makes to it show up in the pack.
     */
    void setStickers(List<Sticker> stickers) {
        this.stickers = stickers;
    }

    /**
     * Sum of the stickers' sizes in bytes.
     */
    long getTotalSize() {
        // Accumulates in a long. For sizes 100 and 250 it returns 350, and an empty list returns
        // 0. setStickers must have given a non-null list first.
        long totalSize = 0;
        for (Sticker sticker : stickers) {
            totalSize += sticker.size;
        }
        return totalSize;
    }

    /**
     * The store links are set only through these setters or from JSON; no constructor takes them.
     */
    void setAndroidPlayStoreLink(String androidPlayStoreLink) {
        this.androidPlayStoreLink = androidPlayStoreLink;
    }

    void setIosAppStoreLink(String iosAppStoreLink) {
        this.iosAppStoreLink = iosAppStoreLink;
    }

    String getAndroidPlayStoreLink() {
        return androidPlayStoreLink;
    }

    String getIosAppStoreLink() {
        return iosAppStoreLink;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to flag.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Each boolean goes out as one byte, 1 or 0, and fields go out in exactly the order the
        // Parcel constructor reads them. A new field must be added at the same place in both.
        parcel.writeLong(id);
        parcel.writeString(identifier);
        parcel.writeString(name);
        parcel.writeString(publisher);
        parcel.writeString(imageDataVersion);
        parcel.writeByte((byte) (avoidCache ? 1 : 0));
        parcel.writeString(trayImageFile);
        parcel.writeString(publisherEmail);
        parcel.writeString(publisherWebsite);
        parcel.writeString(privacyPolicyWebsite);
        parcel.writeString(licenseAgreementWebsite);
        parcel.writeByte((byte) (isTelegramSet ? 1 : 0));
        parcel.writeString(telegramSetName);
        parcel.writeInt(likeCount);
        parcel.writeInt(downloadCount);
        parcel.writeByte((byte) (likedByUser ? 1 : 0));
        parcel.writeByte((byte) (animatedStickerPack ? 1 : 0));
        parcel.writeString(type);
        parcel.writeString(status);
        parcel.writeByte((byte) (isCreatedStickerSet ? 1 : 0));
        parcel.writeByte((byte) (isDownloadedFromTelegram ? 1 : 0));
        parcel.writeByte((byte) (isEdited ? 1 : 0));
        parcel.writeString(adLink);
        parcel.writeString(adFilename);
        parcel.writeString(androidPlayStoreLink);
        parcel.writeString(iosAppStoreLink);
        // Writes each Sticker through its own writeToParcel, which Sticker.CREATOR reads back on
        // the other side.
        parcel.writeTypedList(stickers);
    }

    /**
     * Android finds this field by name to rebuild packs from a Parcel, for example the
     * "stickerPack" Intent extra that AnimatedStickerTest passes to PackManagerActivity.
     */
    public static final Creator<StickerPack> CREATOR = new Creator<StickerPack>() {
        @Override
        public StickerPack createFromParcel(Parcel in) {
            return new StickerPack(in);
        }

        @Override
        public StickerPack[] newArray(int size) {
            return new StickerPack[size];
        }
    };
}
