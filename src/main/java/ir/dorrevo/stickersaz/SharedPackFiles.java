/*
 * Reads a whole file from the app's temporary shared-pack folder into memory as a byte array.
 */
package ir.dorrevo.stickersaz;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

class SharedPackFiles {

    static byte[] readSharedPackFile(Context context, String packIdentifier, String fileName) throws IOException {
        // A missing file throws FileNotFoundException, which is an IOException, from the stream
        // constructor; both streams close on every exit.
        try (InputStream inputStream = new FileInputStream(getTempSharedPackFile(context, packIdentifier, fileName));
             ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[16384];
            while (true) {
                // Each call reads at most 16384 bytes. A 40000-byte file arrives as 16384, 16384
                // and 7232 bytes, and then -1 ends the loop.
                int readBytes = inputStream.read(buffer, 0, buffer.length);
                if (readBytes == -1) {
                    return byteArrayOutputStream.toByteArray();
                }
                byteArrayOutputStream.write(buffer, 0, readBytes);
            }
        }
    }

    /**
     * The packIdentifier argument is ignored. The path is always <app
     * directory>/.temp/tempSharedPack/<fileName>.
     */
    private static File getTempSharedPackFile(Context context, String packIdentifier, String fileName) {
        return new File(new StorageHelper(context).getAppDirectory(), ".temp/tempSharedPack/" + fileName);
    }

}
