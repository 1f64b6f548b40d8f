/*
 * Lets the user rename one of their packs, starting from the pack id and current name passed in
 * the launching intent's extras, with the name field pre-filled. Tapping update posts the new name
 * to the server on a background task while a progress dialog is shown. On success the activity
 * keeps the new name as current and sets RESULT_OK with a "name" extra for the caller, but it
 * stays open. A toast then reports the server's message whether or not the update worked.
 */
package ir.dorrevo.stickersaz;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class UserPackDetailsEditActivity extends AppCompatActivity {

    EditText nameField;
    Activity activity;
    StorageHelper appUtils;
    SettingsStore session;
    String token;
    /**
     * packName holds the last name known to the server and is what new input is compared against;
     * it is updated after each successful rename.
     */
    private String packName, newName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_pack_details_edit);
        initViews();
    }

    /**
     * A request is sent only when the trimmed input differs from the current name ignoring case
     * and is not empty; for example, current "Cats" with input " cats " trims to "cats" and counts
     * as no change.
     */
    private void onUpdateClicked(final long packId, View view) {
        newName = nameField.getText().toString().trim();
        if (!newName.equalsIgnoreCase(packName)) {
            if (!TextUtils.isEmpty(newName)) {
                updatePackDetails(token, packId, newName);
            } else {
                appUtils.showToastResource(R.string.invalid_pack_name);
            }
        } else {
            appUtils.showToastResource(R.string.no_changes_made);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow acts as back, and the call still falls through to the superclass
        // afterwards.
        if (id == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // setSupportActionBar runs just before, so getSupportActionBar returns this toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * The token comes in as a parameter, and the background task sends it as a Bearer
     * authorization header.
     */
    private void updatePackDetails(String token, final long packId, final String name) {
        final DownloadProgressDialog progressDialog = new DownloadProgressDialog(activity, R.style.ProgressDialog, true);

        new AsyncTask<Void, Integer, Boolean>() {
            // Server "msg" value; it stays null if the request fails, returns a non-2xx code, or
            // throws before msg is read.
            String message;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                progressDialog.show();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                boolean result;

                OkHttpClient httpClient = new OkHttpClient();
                MultipartBody formBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("packId", String.valueOf(packId))
                        .addFormDataPart("name", name)
                        .build();

                Request request = new Request.Builder()
                        .url(session.getServerAddress() + "/v6/main/update_user_pack_details")
                        .addHeader("Authorization", "Bearer " + token)
                        .post(formBody)
                        .build();

                try (Response response = httpClient.newCall(request).execute()) {
                    // Success needs both an HTTP 2xx response and a JSON "status" equal to
                    // "success", ignoring case; a body that is not JSON or lacks a key raises
                    // JSONException and counts as failure.
                    if (response != null && response.isSuccessful()) {
                        JSONObject json = new JSONObject(response.body().string());
                        message = json.getString("msg");
                        result = json.getString("status").equalsIgnoreCase("success");
                    } else {
                        result = false;
                    }
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                    result = false;
                }

                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                progressDialog.dismiss();
                // On success the new name becomes current, so pressing update again with the same
                // text reports no changes.
                if (result) {
                    packName = name;

                    Intent intent = new Intent();
                    intent.putExtra("name", name);
                    setResult(RESULT_OK, intent);
                }

                // The message is resolved to a string resource whatever the outcome, including the
                // null case from a failed request.
                appUtils.showToastResource(appUtils.getErrorMessageResource(message));
            }
        }.execute();
    }

    private void initViews() {
        activity = this;
        appUtils = new StorageHelper(activity);
        session = new SettingsStore(activity);
        token = session.getAuthorizationToken();

        setupToolbar();

        // The intent must carry extras; a missing "id" makes getLong return 0.
        Bundle args = getIntent().getExtras();
        packName = args.getString("name");
        final long packId = args.getLong("id");

        nameField = findViewById(R.id.name_et);
        nameField.setText(packName);

        // packId is captured by the lambda, so each update posts the id that was read here.
        findViewById(R.id.update_btn).setOnClickListener(view -> onUpdateClicked(packId, view));
    }
}
