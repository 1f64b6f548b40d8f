/*
 * Template pack that Gson reads from the JSON keys "filename", "type" and "stickers" and that is
 * passed between screens as a Parcelable. writeToParcel writes fileName, type and stickers, and
 * the private constructor must read them back in that same order.
 */
package ir.dorrevo.stickersaz;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

class MagicPackModel implements Parcelable {
    @SerializedName("filename")
    String fileName;

    @SerializedName("type")
    String type;

    @SerializedName("stickers")
    List<MagicPackStickerModel> stickers;

    private MagicPackModel(Parcel in) {
        fileName = in.readString();
        type = in.readString();
        // Rebuilds the list with MagicPackStickerModel.CREATOR, matching writeTypedList.
        stickers = in.createTypedArrayList(MagicPackStickerModel.CREATOR);
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(fileName);
        parcel.writeString(type);
        parcel.writeTypedList(stickers);
    }

    /**
     * Required by Parcelable to rebuild instances and arrays from a parcel.
     */
    public static final Creator<MagicPackModel> CREATOR = new Creator<MagicPackModel>() {
        @Override
        public MagicPackModel createFromParcel(Parcel in) {
            return new MagicPackModel(in);
        }

        @Override
        public MagicPackModel[] newArray(int size) {
            return new MagicPackModel[size];
        }
    };
}
