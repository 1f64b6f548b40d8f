/*
 * Sticker model that Gson fills from JSON ("image_file", "emojis") and that travels between
 * components as a Parcelable. writeToParcel and the Parcel constructor must handle fields in the
 * same order: id, fileName, caption, emojiList, size, then the two flags as single bytes.
 */
package ir.dorrevo.stickersaz;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

class Sticker implements Parcelable {
    long id;
    /**
     * Not set by the first constructor; stays 0 until setSize.
     */
    long size;
    @SerializedName("image_file")
    String fileName;
    @SerializedName("emojis")
    List<String> emojiList;
    String caption;
    boolean isAddedToTelegram, isEdited;

    Sticker(long id, String fileName, List<String> emojiList, String caption, boolean isAddedToTelegram, boolean isEdited) {
        this.id = id;
        this.fileName = fileName;
        this.emojiList = emojiList;
        this.caption = caption;
        this.isAddedToTelegram = isAddedToTelegram;
        this.isEdited = isEdited;
    }

    protected Sticker(Parcel in) {
        id = in.readLong();
        fileName = in.readString();
        caption = in.readString();
        emojiList = in.createStringArrayList();
        size = in.readLong();
        // Each flag travels as one byte, 1 for true and 0 for false; any non-zero byte reads back
        // as true.
        isAddedToTelegram = in.readByte() != 0;
        isEdited = in.readByte() != 0;
    }

    public static final Creator<Sticker> CREATOR = new Creator<Sticker>() {
        @Override
        public Sticker createFromParcel(Parcel in) {
            return new Sticker(in);
        }

        @Override
        public Sticker[] newArray(int size) {
            return new Sticker[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    /**
     * Falls back to a fixed character when the list is empty; emojiList must not be null.
     */
    public String getEmoji() {
        //First emoji.
        return emojiList.size() > 0
                ? emojiList.get(0)
                : "\u20E3";
    }

    /**
     * Replaces every emoji with the single given one, so the list must be mutable; the ArrayList
     * built by the Parcel constructor is.
     */
    public void setEmoji(String emoji) {
        this.emojiList.clear();
        this.emojiList.add(emoji);
    }

    public void setIsAddedToTelegram(boolean added) {
        this.isAddedToTelegram = added;
    }

    public void setSize(long size) {
        this.size = size;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(fileName);
        dest.writeString(caption);
        dest.writeStringList(emojiList);
        dest.writeLong(size);
        dest.writeByte((byte) (isAddedToTelegram ? 1 : 0));
        dest.writeByte((byte) (isEdited ? 1 : 0));
    }
}
