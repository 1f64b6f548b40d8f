/*
 * Lets a WebView save an image that the page only offers as a blob: URL. The activity loads the
 * script from getBase64StringFromBlobUrl, the page fetches the blob and calls back
 * getBase64FromBlobData with a data URL, and that URL is decoded into a Bitmap the activity writes
 * out.
 */
package jsbridge;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import ir.dorrevo.stickersaz.StorageHelper;
import ir.dorrevo.stickersaz.bgremove.AutoBgRemoveActivity;

/**
 * The page's "Android" object: a blob: download is read in the page and its data URL handed back
 * here, and the image is saved as .temp/temp.png by the activity.
 */
public class BlobJsInterface {
    private final AutoBgRemoveActivity activity;

    public BlobJsInterface(AutoBgRemoveActivity activity) {
        this.activity = activity;
    }

    /**
     * A javascript: URL that reads the blob as a data URL and passes it to {@link #getBase64FromBlobData}.
     */
    public static String getBase64StringFromBlobUrl(String blobUrl) {
        return "javascript:(function(){var xhr=new XMLHttpRequest();"
                + "xhr.open('GET','" + blobUrl + "',true);"
                + "xhr.responseType='blob';"
                + "xhr.onload=function(){if(this.status==200){var reader=new FileReader();"
                + "reader.onloadend=function(){Android.getBase64FromBlobData(reader.result);};"
                + "reader.readAsDataURL(this.response);}};"
                + "xhr.send();})()";
    }

    /**
     * Runs on a WebView thread, not the main thread, and only when the fetch answered 200; any
     * other status never reaches here.
     */
    @JavascriptInterface
    public void getBase64FromBlobData(String dataUrl) {
        // Everything after the first comma is the Base64 body; for "data:image/png;base64,AAAA"
        // only "AAAA" is decoded.
        byte[] bytes = Base64.decode(dataUrl.substring(dataUrl.indexOf(',') + 1), Base64.DEFAULT);
        // decodeByteArray returns null for bytes it cannot decode, and that null is passed on to
        // saveBitmapToFile.
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        activity.saveBitmapToFile(new StorageHelper(activity).getSubdirectoryPath(".temp") + "temp.png", bitmap);
    }
}
