package ir.dorrevo.stickersaz;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Locale;

import okhttp3.ResponseBody;

import retrofit2.Response;

class DownloadTask  extends AsyncTask<Void, String, Boolean> {
    final Response<ResponseBody> response;
    final DownloadCallback callback;

    DownloadTask(DownloadCallback callback, Response<ResponseBody> response) {
        this.callback = callback;
        this.response = response;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        callback.dialog.show();
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        //read and save file to temp
        try (InputStream inputStream = response.body().byteStream(); FileOutputStream tempFos = new FileOutputStream(callback.tempPath)) {
            //set initial holders
            float downloadProgress = 0;
            float total = 0;
            final int BUFFER_SIZE = 1024;
            byte[] buffer = new byte[BUFFER_SIZE];

            // Float division below keeps the ratio fractional. For example, 512 of 2048 shows 25.
            total = response.body().contentLength();

            int count = 0;

            // read may return fewer than BUFFER_SIZE bytes, so only count bytes are written. It
            // returns -1 at the end of the stream.
            while ((count = inputStream.read(buffer, 0, BUFFER_SIZE)) != -1) {
                tempFos.write(buffer, 0, count); // write temp file

                //calc new progress value
                downloadProgress += count;

                //publish progress
                publishProgress(String.format(Locale.getDefault(), callback.activity.getString(R.string.progress_label), Math.round((downloadProgress / total) * 100)));
            }
        } catch (Exception ex) {
            // Exceptions are swallowed; the length check below decides the result.
            ex.printStackTrace();
        }

        // A refused request (not 2xx) has no body; -1 matches no file length.
        long downloadSize = response.isSuccessful() ? response.body().contentLength() : -1;
        File partFile = new File(callback.tempPath);

        // On a refusal or a mismatch the pack folder goes, so the pack stays undownloaded.
        if (partFile.length() != downloadSize) {
            callback.activity.appHelper.deleteDirectory(callback.packFolder);

            return false;
        } else {
            //check file
            File zipFile = new File(callback.zipPath);

            // rename TempFile to afterDownload
            partFile.renameTo(zipFile);
            // extract pack to path
            callback.activity.appHelper.unzipFile(callback.zipPath, callback.packFolder);

            // delete zip file
            zipFile.delete();

            return  true;
        }
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);

        callback.dialog.setLabel(values[0]);
    }

    @Override
    protected void onPostExecute(Boolean isSuccessful) {
        super.onPostExecute(isSuccessful);

        // selectedPosition is a pack index, and refreshItem adds the header offset. The dialog is
        // dismissed on both outcomes.
        if (isSuccessful) {
            // notify item on adapter
            callback.activity.adapter.refreshItem(callback.activity.selectedPosition);
        } else {
            callback.activity.appHelper.showToast(callback.activity.getString(R.string.pack_file_download_failed));
        }

        // dismiss progress
        callback.dialog.dismiss();
    }
}
