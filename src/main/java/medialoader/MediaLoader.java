/*
 * Reads file paths, and for videos also durations, out of MediaStore into PhotoFile and VideoFile
 * lists. The photos and videos factories pick the table, and the load overload that matches the
 * filter type picks the columns. query adds the filter's selection and the newest-first order used
 * by both.
 */
package medialoader;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

import mediafile.PhotoFile;
import mediafile.VideoFile;

/**
 * Lists the device's images or videos from MediaStore, newest first. Queries run on the calling
 * thread.
 */
public class MediaLoader {
    private final Context context;
    private final Uri table;

    private MediaLoader(Context context, Uri table) {
        this.context = context;
        this.table = table;
    }

    public static MediaLoader photos(Context context) {
        return new MediaLoader(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    }

    public static MediaLoader videos(Context context) {
        return new MediaLoader(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
    }

    public List<PhotoFile> load(PhotoFilter filter) {
        List<PhotoFile> photos = new ArrayList<>();
        Cursor cursor = query(new String[]{MediaStore.MediaColumns.DATA}, filter.selection);
        // A null cursor, as when no provider answers for the table, gives an empty list rather
        // than an error.
        if (cursor == null) return photos;
        while (cursor.moveToNext())
            photos.add(new PhotoFile(cursor.getString(0)));
        cursor.close();
        return photos;
    }

    public List<VideoFile> load(VideoFilter filter) {
        List<VideoFile> videos = new ArrayList<>();
        Cursor cursor = query(new String[]{MediaStore.MediaColumns.DATA, MediaStore.Video.VideoColumns.DURATION}, filter.selection);
        if (cursor == null) return videos;
        while (cursor.moveToNext())
            videos.add(new VideoFile(cursor.getString(0), cursor.getLong(1)));
        cursor.close();
        return videos;
    }

    private Cursor query(String[] columns, String selection) {
        // No selection arguments are passed, so the filter's selection must carry its values
        // inline. A null selection returns every row.
        return context.getContentResolver().query(table, columns, selection, null,
                MediaStore.MediaColumns.DATE_ADDED + " DESC");
    }
}
