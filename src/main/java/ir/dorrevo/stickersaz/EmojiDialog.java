/*
 * Shows a grid of emojis in a dialog and reports the picked one as a file. onCreate reads the
 * emoji_unicode string array, hands it to EmojiAdapter, and routes grid clicks to onEmojiClick.
 * onEmojiClick maps the clicked string to the same path the adapter displays.
 */
package ir.dorrevo.stickersaz;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class EmojiDialog extends Dialog {

    private Context context = null;
    private EmojiSelectListener listener = null;

    public interface EmojiSelectListener {
        void onEmojiSelected(File emojiFile);
    }

    EmojiDialog(Context context, int themeId) {
        super(context, themeId);
        this.context = context;
    }

    private void onEmojiClick(List emojis, AdapterView<?> parent, View view,
                              int position, long id) {
        // The dialog closes on every click, even with no listener set. In that case the choice is
        // dropped.
        dismiss();
        if (this.listener != null) {
            StorageHelper storage = new StorageHelper(context);
            String filePath = storage.getTwemojiPath((String) emojis.get(position));
            listener.onEmojiSelected(new File(filePath));
        }
    }

    public void setListener(EmojiSelectListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.emoji_dialog_layout);

        // A clicked grid position equals the index in this array, so onEmojiClick can read the
        // matching string back from the same list.
        String[] emojiArray = context.getResources().getStringArray(R.array.emoji_unicode);
        List emojis = Arrays.asList(emojiArray);
        EmojiAdapter emojiAdapter = new EmojiAdapter(context, emojis);

        GridView gridView = findViewById(R.id.emoji_grid_view);
        gridView.setAdapter(emojiAdapter);
        gridView.setOnItemClickListener((parent, view, position, id) -> {
            onEmojiClick(emojis, parent, view, position, id);
        });
    }


}
