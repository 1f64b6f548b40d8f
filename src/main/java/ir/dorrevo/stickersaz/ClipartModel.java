/*
 * Holds one clipart file name, filled by Gson from the JSON key "filename" and passed between
 * Android components as a Parcelable.
 */
package ir.dorrevo.stickersaz;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

class ClipartModel implements Parcelable {
    @SerializedName("filename")
    String fileName;

    /**
     * Android calls this to rebuild instances from a Parcel; the constructor must read fields in
     * the same order writeToParcel writes them.
     */
    public static final Creator<ClipartModel> CREATOR = new Creator<ClipartModel>() {
        @Override
        public ClipartModel createFromParcel(Parcel in) {
            return new ClipartModel(in);
        }

        @Override
        public ClipartModel[] newArray(int size) {
            return new ClipartModel[size];
        }
    };

    protected ClipartModel(Parcel in) {
        fileName = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fileName);
    }
}
