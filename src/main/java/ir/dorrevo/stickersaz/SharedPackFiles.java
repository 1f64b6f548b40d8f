package ir.dorrevo.stickersaz;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

class SharedPackFiles {

    /**
     * Returns the whole file, read in 16 KiB chunks. An empty file gives an empty array, and a
     * missing file throws IOException.
     */
    static byte[] readSharedPackFile(Context context, String publisher, String fileName) throws IOException {
        try (InputStream inputStream = new FileInputStream(getTempSharedPackFile(context, publisher, fileName));
             ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
            byte[] array = new byte[16384];
            while (true) {
                int readBytes = inputStream.read(array, 0, array.length);
                if (readBytes == -1) {
                    return byteArrayOutputStream.toByteArray();
                }
                byteArrayOutputStream.write(array, 0, readBytes);
            }
        }
    }

    /**
     * The publisher argument is ignored. The path is always <app
     * directory>/.temp/tempSharedPack/<fileName>.
     */
    private static File getTempSharedPackFile(Context context, String ignoreMe, String fileName) {
        StorageHelper helper = new StorageHelper(context);
        return new File(helper.getAppDirectory(), ".temp/tempSharedPack/" + fileName);
    }

}
