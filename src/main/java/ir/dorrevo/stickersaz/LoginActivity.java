/*
 * Runs a two-step email sign-in with a one-time code. A send click trims and checks the email,
 * then requestOtp posts it with the device id to get_OTP on a background task. On success the form
 * gives way to the confirmation panel and a 60-second resend countdown starts. A confirm click
 * posts email, code, the pack id from the launching intent and the device id to signin. A success
 * saves token, email and display name in SettingsStore and finishes with RESULT_OK carrying
 * likedByUser, while mResponseMessage carries the server's "msg" from each background step to the
 * toast in onPostExecute.
 */
package ir.dorrevo.stickersaz;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class LoginActivity extends AppCompatActivity {
    private Activity mActivity;
    private StorageHelper mAppHelper;
    private SettingsStore mUserSession;
    private LinearLayout mLoginFormLayout, mConfirmationLayout;
    private Button mSendOtpBtn, mConfirmBtn;
    private EditText mEmailEt, mOtpEt;
    private TextView mConfirmHintLabel, mResendLabel;
    private TextView mChangeEmailLabel;

    /**
     * mEmail keeps the address from the last send click, so resend and confirm use it even if the
     * field was edited since; mResponseMessage is written on the background thread and read in
     * onPostExecute after that step returns.
     */
    private String mEmail, mOtp, mResponseMessage;
    private CountDownTimer mResendTimer = null;
    /**
     * canResendCode stays false until the 60-second countdown finishes.
     */
    private boolean canResendCode = false;
    /**
     * Stays 0 when the launching intent has no "packId" extra, and is then sent to signin as "0".
     */
    private long mPackId = 0L;

    /**
     * Set only from a successful signin result and handed back to the caller as the "likedByUser"
     * extra.
     */
    private boolean mLikedByUser;

    /**
     * Success needs both response.isSuccessful() and a JSON "status" equal to "success", ignoring case. A
     * missing "msg" or "status" raises JSONException and counts as failure.
     */
    private void requestOtp(String email, String deviceId) {
        // A new dialog and task are made per call, since an AsyncTask instance can be executed
        // only once.
        DownloadProgressDialog progressDialog = new DownloadProgressDialog(mActivity, R.style.ProgressDialog, true);

        AsyncTask<Void, Integer, Boolean> otpTask = new AsyncTask<Void, Integer, Boolean>() {
            //before
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog.show();
            }

            // background
            @Override
            protected Boolean doInBackground(Void... params) {
                OkHttpClient httpClient = new OkHttpClient();

                FormBody formBody = new FormBody.Builder()
                        .add("email", email)
                        .add("deviceId", deviceId)
                        .build();

                Request request = new Request.Builder()
                        .url(mUserSession.getServerAddress() + "/v6/main/get_OTP")
                        .post(formBody)
                        .build();

                // execute() blocks until the server answers, which is why it runs in
                // doInBackground; try-with-resources closes the response and its body.
                try (Response response = httpClient.newCall(request).execute()) {
                    if (response != null && response.isSuccessful()) {
                        // string() reads the whole body; a body that is not JSON throws
                        // JSONException and the task returns false.
                        JSONObject jsonObject = new JSONObject(response.body().string());

                        mResponseMessage = jsonObject.getString("msg");

                        if (jsonObject.getString("status").equalsIgnoreCase("success"))
                            return true;
                    }
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                }

                return false;
            }

            @Override
            protected void onPostExecute(Boolean isSuccess) {
                progressDialog.dismiss();

                if (isSuccess) {
                    mConfirmHintLabel.setText(String.format(getString(R.string.email_confirm_hint), email));

                    // Also after "change email", whether or not the countdown has ended.
                    mConfirmationLayout.setVisibility(View.VISIBLE);
                    mLoginFormLayout.setVisibility(View.GONE);

                    startResendTimer();

                    // Reset after the timer starts, so resend taps are ignored until this new
                    // countdown's onFinish sets it back to true.
                    canResendCode = false;
                } else
                    mAppHelper.showToastResource(mAppHelper.getErrorMessageResource(mResponseMessage));
            }
        };

        otpTask.execute();
    }

    private void onSendOtpClick(View v) {
        mEmail = mEmailEt.getText().toString().trim();

        // Empty or malformed input, such as "name@", which fails EMAIL_ADDRESS, stops here with a
        // toast and sends nothing.
        if (TextUtils.isEmpty(mEmail) || !Patterns.EMAIL_ADDRESS.matcher(mEmail).matches()) {
            mAppHelper.showToastResource(R.string.invalid_email);

            return;
        }

        requestOtp(mEmail, mAppHelper.getDeviceId());
    }

    private void onConfirmClick(View view) {
        mOtp = mOtpEt.getText().toString().trim();

        // An empty code sends nothing and shows no message.
        if (!mOtp.isEmpty())
            signIn(mEmail, mOtp, mPackId, mAppHelper.getDeviceId());
    }

    private void onChangeEmailClick(View v) {
        // Only swaps the panels: the countdown keeps running, and mEmail keeps the old address
        // until send is clicked again.
        mConfirmationLayout.setVisibility(View.GONE);
        mLoginFormLayout.setVisibility(View.VISIBLE);
    }

    private void onResendClick(View view) {
        // Taps during the countdown do nothing; the label is the tap target both while counting
        // and after.
        if (canResendCode)
            requestOtp(mEmail, mAppHelper.getDeviceId());
    }

    /**
     * As in requestOtp, success needs a 2xx reply and status "success"; the result object must
     * then hold liked_by_user, authorization_token, email and display_name, and values stored
     * before a missing key raises JSONException stay saved.
     */
    private void signIn(String email, String otp, long packId, String deviceId) {
        DownloadProgressDialog progressDialog = new DownloadProgressDialog(mActivity, R.style.ProgressDialog, true);

        AsyncTask<Void, Integer, Boolean> signInTask = new AsyncTask<Void, Integer, Boolean>() {
            // before async
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog.show();
            }

            // background
            @Override
            protected Boolean doInBackground(Void... params) {
                OkHttpClient httpClient = new OkHttpClient();

                // send email, verification code, pack id and device id as a form body
                FormBody formBody = new FormBody.Builder()
                        .add("email", email)
                        .add("otp", otp)
                        .add("packId", String.valueOf(packId))
                        .add("deviceId", deviceId)
                        .build();

                Request request = new Request.Builder()
                        .url(mUserSession.getServerAddress() + "/v6/main/signin")
                        .post(formBody)
                        .build();

                try (Response response = httpClient.newCall(request).execute()) {
                    if (response != null && response.isSuccessful()) {
                        JSONObject jsonObject = new JSONObject(response.body().string());

                        mResponseMessage = jsonObject.getString("msg");

                        if (jsonObject.getString("status").equalsIgnoreCase("success")) {
                            JSONObject resultObject = jsonObject.getJSONObject("result");
                            //save user session field to user session model
                            mLikedByUser = resultObject.getBoolean("liked_by_user");
                            // These writes happen on the background thread, before onPostExecute
                            // finishes the screen.
                            mUserSession.setAuthorizationToken(resultObject.getString("authorization_token"));
                            mUserSession.setEmail(resultObject.getString("email"));
                            mUserSession.setDisplayName(resultObject.getString("display_name"));

                            return true;
                        }
                    }

                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                }

                return false;
            }

            @Override
            protected void onPostExecute(Boolean isSuccess) {
                progressDialog.dismiss();

                if (isSuccess) { // success so finish activity
                    Intent intent = new Intent();

                    intent.putExtra("likedByUser", mLikedByUser);

                    // The intent lets the caller of startActivityForResult read likedByUser;
                    // finish() takes effect after this method returns, so the toast below still
                    // shows.
                    setResult(RESULT_OK, intent);
                    finish();
                }

                // Runs on both outcomes, with the resource chosen by getErrorMessageResource from
                // the server's "msg".
                mAppHelper.showToastResource(mAppHelper.getErrorMessageResource(mResponseMessage));
            }
        };

        //run task
        signInTask.execute();
    }

    private void bindViews() {
        mLoginFormLayout = findViewById(R.id.login_form_layout);
        mConfirmationLayout = findViewById(R.id.login_confirm_layout);

        mSendOtpBtn = findViewById(R.id.send_otp_btn);
        mConfirmBtn = findViewById(R.id.confirm_btn);

        mEmailEt = findViewById(R.id.email_et);
        mOtpEt = findViewById(R.id.otp_et);

        mConfirmHintLabel = findViewById(R.id.email_confirm_hint_label);
        mResendLabel = findViewById(R.id.resend_label);

        mChangeEmailLabel = findViewById(R.id.email_change_label);
    }

    private void startResendTimer() {
        // Cancelling the running countdown keeps a resend from adding a second timer that would
        // also write the label and set canResendCode.
        if (mResendTimer != null) mResendTimer.cancel();

        // 60 000 ms in all, ticking every 1 000 ms.
        mResendTimer = new CountDownTimer(60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division shows whole seconds: 42 700 ms left shows 42.
                mResendLabel.setText(
                        String.format(getString(R.string.resend_code_counter), millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                canResendCode = true;
                mResendLabel.setText(getString(R.string.resend_code));
            }
        }.start();
    }

    private void init() {
        mActivity = this;
        mAppHelper = new StorageHelper(this);
        mUserSession = new SettingsStore(mActivity);

        bindViews();

        // bindViews must have run first, or these views would be null here.
        mSendOtpBtn.setOnClickListener(this::onSendOtpClick);
        mConfirmBtn.setOnClickListener(this::onConfirmClick);
        mChangeEmailLabel.setOnClickListener(this::onChangeEmailClick);
        mResendLabel.setOnClickListener(this::onResendClick);

        // getExtras() returns null when the intent carries no extras, hence the null check.
        Bundle bundle = getIntent().getExtras();

        if (bundle != null && bundle.containsKey("packId"))
            mPackId = bundle.getLong("packId");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before init, because bindViews looks its views up in it.
        setContentView(R.layout.activity_login);

        init();
    }

    @Override
    protected void onDestroy() {
        // The countdown would otherwise keep ticking into this finished screen's label.
        if (mResendTimer != null) mResendTimer.cancel();
        super.onDestroy();
    }
}
