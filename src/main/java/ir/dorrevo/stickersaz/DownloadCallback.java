package ir.dorrevo.stickersaz;

import o7.d_2;
import o7.t;

import z6.g0_2;

/**
 * Holds the dialog, the three paths and the activity for DownloadTask.
 */
class DownloadCallback implements d_2<g0_2> {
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
    public void a(o7.b_2<g0_2> call, t<g0_2> response) {
        // File writing and unzipping run in DownloadTask, off the main thread.
        new DownloadTask(this, response).execute();
    }

    @Override
    public void b(o7.b_2<g0_2> call, Throwable t) {
        // The dialog is shown only in DownloadTask, so nothing needs dismissing here.
        activity.appHelper.showToast(activity.getString(R.string.pack_file_download_failed));
    }

}
