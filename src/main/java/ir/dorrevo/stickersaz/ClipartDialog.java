/*
 * Dialog that fetches the clipart list from the API and shows it in a three-column grid. The
 * request is enqueued from an AsyncTask. Retrofit's callback then either stores the list and
 * builds the adapter, or closes the dialog with an error toast. A tap in the grid closes the
 * dialog and hands the chosen bitmap to the pick listener.
 */
package ir.dorrevo.stickersaz;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ClipartDialog extends Dialog {

    private Context context;
    /**
     * Null until the response arrives, so the adapter must not be built before it is set.
     */
    private List<ClipartModel> cliparts;
    private RecyclerView recyclerView;
    private ClipartAdapter adapter;
    private ClipartPickListener listener;

    public interface ClipartPickListener{
        void onClipartSelected(Bitmap clipartBitmap);
    }

    ClipartDialog(Context context, int themeResId, ClipartPickListener listener) {
        super(context, themeResId);
        this.context = context;
        this.listener = listener;
    }

    /**
     * Dismisses before notifying, so the listener works with the dialog already closed.
     */
    private void onClipartChosen(Bitmap clipartBitmap) {
        dismiss();
        if(listener != null)
            listener.onClipartSelected(clipartBitmap);
    }

    private void setupRecycler() {
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(context, 3));
        // Adapter taps go through onClipartChosen, so picking a clipart also closes the dialog.
        adapter = new ClipartAdapter(
                context,
                cliparts,
                bitmap -> onClipartChosen(bitmap)
        );
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the response arrives, since setupRecycler looks up
        // recycler_view in it.
        setContentView(R.layout.clipart_dialog_layout);

        // The background task only enqueues the call: enqueue returns at once and the reply comes
        // through the callback. The application object must be a Controller, or the cast throws
        // ClassCastException.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                ((Controller) context
                        .getApplicationContext())
                        .getApiService()
                        .getCliparts()
                        .enqueue(new Callback<ClipartResponse>() {
                            // On a response, stores the clipart list and only then builds the
                            // grid. An error reply has no body and is shown as a failure.
                            @Override
                            public void onResponse(Call<ClipartResponse> call, Response<ClipartResponse> response) {
                                ClipartResponse body = response.body();
                                if (body == null) {
                                    // For example, a 404 reply has a null body, so onFailure gets
                                    // an IOException whose message is "HTTP 404".
                                    onFailure(call, new IOException("HTTP " + response.code()));
                                    return;
                                }
                                cliparts = body.getResult().getCliparts();

                                setupRecycler();
                            }

                            // On failure, no grid is built: the dialog closes with a message.
                            @Override
                            public void onFailure(Call<ClipartResponse> call, Throwable t) {
                                t.printStackTrace();
                                // The dialog is dismissed before the toast, so it does not stay
                                // open with an empty grid.
                                dismiss();
                                new StorageHelper(context).showToastResource(R.string.unknown_error);
                            }
                        });

                return null;
            }
        }.execute();
    }
}
