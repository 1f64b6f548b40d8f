/*
 * One template sticker: a base image name (JSON "filename"), to which callers append ".png", and a
 * caption format string (JSON "caption") whose %s slots take the entered names. It is parcelled as
 * fileName then caption, and both constructors set the same two fields.
 */
package ir.dorrevo.stickersaz;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

class MagicPackStickerModel implements Parcelable, Cloneable {
    @SerializedName("filename")
    String fileName;

    @SerializedName("caption")
    String caption;

    private MagicPackStickerModel(String fileName, String caption) {
        this.fileName = fileName;
        this.caption = caption;
    }

    private MagicPackStickerModel(Parcel in) {
        fileName = in.readString();
        caption = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(fileName);
        parcel.writeString(caption);
    }

    public static final Creator<MagicPackStickerModel> CREATOR = new Creator<MagicPackStickerModel>() {
        @Override
        public MagicPackStickerModel createFromParcel(Parcel in) {
            return new MagicPackStickerModel(in);
        }

        @Override
        public MagicPackStickerModel[] newArray(int size) {
            return new MagicPackStickerModel[size];
        }
    };

    /**
     * Builds the copy through the private constructor instead of super.clone, so no
     * CloneNotSupportedException can arise; both strings are shared with the original.
     */
    @Override
    protected MagicPackStickerModel clone() {
        return new MagicPackStickerModel(fileName, caption);
    }
}
