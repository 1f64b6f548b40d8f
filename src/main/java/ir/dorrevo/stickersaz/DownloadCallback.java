package ir.dorrevo.stickersaz;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Holds the dialog, the three paths and the activity for DownloadTask.
 */
class DownloadCallback implements Callback<ResponseBody> {
    final DownloadProgressDialog dialog;
    final String tempPath;
    final String zipPath;
    final String packFolder;

    final MagicPackListActivity activity;

    DownloadCallback(MagicPackListActivity activity, DownloadProgressDialog dialog, String tempPath, String zipPath, String packFolder) {
        this.activity = activity;
        this.dialog = dialog;
        this.tempPath = tempPath;
        this.zipPath = zipPath;
        this.packFolder = packFolder;
    }

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        // File writing and unzipping run in DownloadTask, off the main thread.
        new DownloadTask(this, response).execute();
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        // The dialog is shown only in DownloadTask, so nothing needs dismissing here. The folder
        // made for the download goes, so the pack does not look downloaded.
        activity.appHelper.deleteDirectory(packFolder);
        activity.appHelper.showToast(activity.getString(R.string.pack_file_download_failed));
    }

}
