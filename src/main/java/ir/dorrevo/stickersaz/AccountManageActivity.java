/*
 * Lets a signed-in user edit their account display name. On create, the layout is set, then the
 * stored token, email and display name are read from SettingsStore into fields and shown in two
 * text boxes. Pressing the update button trims both inputs and, when the display name differs
 * ignoring case, posts it as a multipart form on a background AsyncTask while a progress dialog
 * shows. A successful reply writes both inputs back to SettingsStore and to the cached fields.
 * Either way, a toast is chosen from the server's msg text.
 */
package ir.dorrevo.stickersaz;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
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

public class AccountManageActivity extends AppCompatActivity {

    private EditText userNameEditText;
    private EditText nameEditText;
    private Button updateButton;
    private Activity activity;
    private String newDisplayName;
    private String userName;
    private String authToken;
    private SettingsStore settingsStore;
    private StorageHelper stickerHelper;
    /**
     * Trimmed user name text from the last click, kept in a field so onPostExecute can store it
     * after a successful reply.
     */
    private String newUserName;
    /**
     * Last saved display name; the click handler compares against it, and onPostExecute replaces
     * it only after success.
     */
    private String displayName;

    private void onUpdateClicked(View view) {
        newUserName = userNameEditText.getText().toString().trim();
        newDisplayName = nameEditText.getText().toString().trim();
        // The comparison ignores case, so changing only the letter case, e.g. "abc" to "Abc",
        // counts as no change and nothing is sent.
        if (!newDisplayName.equalsIgnoreCase(displayName)) {
            updateAccountDetails(authToken, newDisplayName);
        } else {
            stickerHelper.showToastResource(R.string.no_changes_made);
        }
    }

    private void findViews() {
        userNameEditText = findViewById(R.id.user_name_et);
        nameEditText = findViewById(R.id.name_et);
        updateButton = findViewById(R.id.update_btn);
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    // Sends the new display name to the server and stores it locally on success
    private void updateAccountDetails(String token, String newName) {
        final DownloadProgressDialog downloadProgressDialog = new DownloadProgressDialog(activity, R.style.ProgressDialog, true);
        // doInBackground runs on a worker thread, while onPreExecute and onPostExecute run on the
        // UI thread, so the dialog and toast are touched only there.
        new AsyncTask<Void, Integer, Boolean>() {
            // Server msg text, set in doInBackground and read in onPostExecute; it stays null when
            // the call fails before the JSON is parsed.
            String message;

            protected Boolean doInBackground(Void... params) {
                OkHttpClient client = new OkHttpClient();
                MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("displayName", newName).build();
                Request request = new Request.Builder().url(settingsStore.getServerAddress() + "/v6/main/update_account_details")
                        .addHeader("Authorization", "Bearer " + token).post(body).build();
                // try-with-resources closes the response on every path, including when parsing
                // throws.
                try (Response response = client.newCall(request).execute()) {
                    if (response != null && response.isSuccessful()) {
                        JSONObject json = new JSONObject(response.body().string());
                        this.message = json.getString("msg");
                        // True only when the HTTP status is successful and the JSON status equals
                        // "success" in any letter case; a missing key throws JSONException and
                        // ends in false.
                        if (json.getString("status").equalsIgnoreCase("success")) {
                            return true;
                        }
                    }
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                }
                // Reached on network errors, non-successful HTTP replies, unparsable JSON or a
                // status other than success.
                return false;
            }

            protected void onPreExecute() {
                super.onPreExecute();
                downloadProgressDialog.show();
            }

            protected void onPostExecute(Boolean success) {
                downloadProgressDialog.dismiss();
                if (success) {
                    // Local values change only on success, so after a failure the old display name
                    // is still used for the next comparison.
                    settingsStore.setEmail(newUserName);
                    settingsStore.setDisplayName(newName);
                    userName = newUserName;
                    displayName = newName;
                }
                // Runs after success and failure alike; the message shown is whatever the server's
                // msg text maps to.
                stickerHelper.showToastResource(stickerHelper.getErrorMessageResource(this.message));
            }
        }.execute();
    }

    private void init() {
        // Kept so the anonymous AsyncTask can pass the activity to the dialog, since this inside
        // the task means the task.
        this.activity = this;
        this.stickerHelper = new StorageHelper(this);
        setupToolbar();
        this.settingsStore = new SettingsStore(this.activity);
        // SettingsStore must be created before the token and the names are read from it.
        this.authToken = this.settingsStore.getAuthorizationToken();
        this.userName = this.settingsStore.getEmail();
        this.displayName = this.settingsStore.getDisplayName();
        // The views exist only because onCreate set the layout before calling init; setText below
        // needs them found first.
        findViews();
        this.userNameEditText.setText(this.userName);
        this.nameEditText.setText(this.displayName);
        this.updateButton.setOnClickListener(this::onUpdateClicked);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_account_manage);
        init();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            // The toolbar's up arrow, enabled in setupToolbar, is handled as a back press.
            onBackPressed();
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
