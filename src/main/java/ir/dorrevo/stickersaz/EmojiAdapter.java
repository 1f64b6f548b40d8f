/*
 * Fills a grid cell for each emoji string by inflating emoji_item_layout, keeping its image view
 * in a holder, and showing the image file whose path StorageHelper.getTwemojiPath returns for that
 * string.
 */
package ir.dorrevo.stickersaz;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.io.File;
import java.util.List;

public class EmojiAdapter extends ArrayAdapter {

    private List<String> emojis;
    private Context context;

    EmojiAdapter(Context context, List<String> emojis) {
        super(context, R.layout.emoji_item_layout, emojis);
        this.context = context;
        this.emojis = emojis;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        EmojiViewHolder viewHolder;
        // A recycled cell already carries its holder as its tag, so inflation and the view lookup
        // run only for fresh cells.
        if (convertView == null) {
            convertView = LayoutInflater.from(context)
                    .inflate(R.layout.emoji_item_layout, parent,false);
            viewHolder = new EmojiViewHolder();
            viewHolder.imageView = convertView.findViewById(R.id.emoji_image_view);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (EmojiViewHolder) convertView.getTag();
        }

        // A new StorageHelper is built on every bind, and the image comes from a local file URI
        // rather than a resource.
        StorageHelper storage = new StorageHelper(context);
        String emoji = this.emojis.get(position);
        String filePath = storage.getTwemojiPath(emoji);
        viewHolder.imageView.setImageURI(Uri.fromFile(new File(filePath)));

        return convertView;
    }

    static class EmojiViewHolder {
        ImageView imageView;
    }
}
