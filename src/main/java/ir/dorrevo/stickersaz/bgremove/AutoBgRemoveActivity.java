/*
 * Drives a web background-removal service inside a WebView so that a chosen image comes back as a
 * PNG file. onCreate clears cookies, shows a loading dialog and loads the upload page picked by
 * mode. When the page finishes, BgRemoveWebViewClient injects script that presses the upload
 * button, and the page's file chooser is answered at once with selectedImageUri. When the user
 * taps confirm, another script presses the page's download button, the WebView download listener
 * calls startDownload, and the fetched image is written to temp.png under the .temp directory
 * before the activity finishes. loadingDialog is shared by every step and is dismissed by
 * whichever step ends the wait.
 */
package ir.dorrevo.stickersaz.bgremove;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import jsbridge.BlobJsInterface;

import ir.dorrevo.stickersaz.DownloadProgressDialog;
import ir.dorrevo.stickersaz.R;
import ir.dorrevo.stickersaz.StorageHelper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class AutoBgRemoveActivity extends AppCompatActivity {

    public WebView webView;
    /**
     * Image handed to the page's file chooser; it is parsed from the "selectedImage" string extra
     * in onCreate.
     */
    Uri selectedImageUri;
    Map<String, String> extraHeaders = new HashMap<>();
    /**
     * Picks the page and scripts. Mode 1 loads the second upload page, and every other value loads
     * the first. onPageFinished injects script only for 0 and 1, while the confirm action also has
     * a branch for 2.
     */
    int mode = 0;
    /**
     * Set by onShowFileChooser and cleared by sendFileChooserResult after its single use.
     */
    ValueCallback<Uri[]> filePathCallback;
    public Activity hostActivity;
    LinearLayout splashLayout;
    private StorageHelper storage;
    /**
     * One dialog covers page loading; startDownload replaces it with a new one for the download,
     * and saveBitmapToFile or showDownloadError dismisses that one.
     */
    private DownloadProgressDialog loadingDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auto_bg_remove_layout);
        storage = new StorageHelper(getApplicationContext());
        setupToolbar();
        hostActivity = this;

        // All WebView cookies are removed before the page loads, so the session starts without
        // cookies from earlier runs; the removal result is ignored, and older releases use the
        // synchronous call instead.
        CookieManager cookieManager = CookieManager.getInstance();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
                @Override
                public void onReceiveValue(Boolean removed) {
                }
            });
        } else {
            cookieManager.removeAllCookie();
        }

        loadingDialog = new DownloadProgressDialog(hostActivity, R.style.DownloadDialog);
        loadingDialog.show();

        Bundle bundle = getIntent().getExtras();
        // The extras bundle must hold "selectedImage" as a URI string, since a missing bundle or a
        // null string makes this line throw; a missing "which" reads as 0.
        selectedImageUri = Uri.parse(bundle.getString("selectedImage"));

        mode = bundle.getInt("which");

        splashLayout = findViewById(R.id.splash);
        webView = findViewById(R.id.webView1);
        webView.getSettings().setJavaScriptEnabled(true);


        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }

            // No picker is ever shown: the callback is stored and answered immediately with
            // selectedImageUri, and returning true tells the WebView the callback is being
            // handled.
            public boolean onShowFileChooser(
                    WebView webView, ValueCallback<Uri[]> filePathCallback,
                    WebChromeClient.FileChooserParams fileChooserParams) {
                AutoBgRemoveActivity.this.filePathCallback = filePathCallback;
                sendFileChooserResult();
                return true;
            }
        });

        // The header map is passed only to the loadUrl below, so only that first request carries
        // it.
        extraHeaders.put("X-Requested-With", "com.android.chrome");

        webView.setWebViewClient(new BgRemoveWebViewClient());

        configureWebView();

        // Mode 1 loads the second page; every other value, including 2, loads the first.
        String url;
        if (mode != 1)
            url = "https://www.remove.bg/upload";
        else
            url = "https://www.slazzer.com/upload";
        webView.loadUrl(url, extraHeaders);
    }

    private void configureWebView() {

        // Configure related browser settings
        webView.getSettings().setJavaScriptEnabled(true);
        // Downloads that the page triggers, such as the result image after confirm, are routed to
        // startDownload.
        webView.setDownloadListener(this::startDownload);

        webView.getSettings().setAppCachePath(getApplicationContext().getCacheDir().getAbsolutePath());
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Wide viewport with overview mode lays the page out at its own viewport width and zooms
        // out to fit the screen.
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);


        // Registers BlobJsInterface under the name "Android"; blob downloads in startDownload use
        // script built by the same class.
        webView.addJavascriptInterface(new BlobJsInterface(this), "Android");
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        // The page receives a fixed mobile Safari user agent rather than the WebView default.
        webView.getSettings().setUserAgentString("Mozilla/5.0 (iPhone; CPU iPhone OS 13_2_3 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/13.0.3 Mobile/15E148 Safari/604.1");
    }

    /**
     * Called by the download listener. A URL containing "blob:" cannot be fetched over HTTP, so it
     * is handed back to the page as script from BlobJsInterface. Any other URL is fetched with
     * OkHttp on a background AsyncTask, decoded to a Bitmap and saved as PNG.
     */
    private void startDownload(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {

        // A fresh dialog replaces the field, so later dismiss calls close this download dialog.
        loadingDialog = new DownloadProgressDialog(hostActivity, R.style.DownloadDialog);
        loadingDialog.show();

        if (url.contains("blob:")) {
            webView.loadUrl(BlobJsInterface.getBase64StringFromBlobUrl(url));
        } else {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    Request request = new Request.Builder()
                            .url(url)
                            .build();
                    OkHttpClient client = new OkHttpClient();
                    try {
                        // The response body is decoded straight from its byte stream into a
                        // Bitmap.
                        Bitmap bitmap = BitmapFactory.decodeStream(client.newCall(request).execute().body().byteStream());
                        // Each download writes to the same temp.png under the .temp subdirectory,
                        // replacing any earlier result.
                        String fileLocation = storage.getSubdirectoryPath(".temp") + "/temp.png";
                        saveBitmapToFile(fileLocation, bitmap);
                    } catch (IOException e) {
                        e.printStackTrace();
                        showDownloadError();
                    }
                    return null;
                }
            }.execute();
        }
    }

    /**
     * Both onErrorConfirmed and onCancelConfirmed close the dialog and end the activity;
     * onDeclineCancel only closes the dialog, so the page keeps running.
     */
    private void onErrorConfirmed(final DialogInterface dialog, int id) {
        dialog.dismiss();
        finish();
    }

    private void onCancelConfirmed(final DialogInterface dialog, int id) {
        dialog.dismiss();
        finish();
    }

    private static void onDeclineCancel(final DialogInterface dialog, int id) {
        dialog.cancel();
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        // The up arrow enabled here is handled as android.R.id.home in onOptionsItemSelected,
        // which finishes the activity.
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    //
    //  Check if there's an active internet connection
    //
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // With no active network the info is null, which counts as offline.
        return (activeNetworkInfo != null && activeNetworkInfo.isConnected());
    }

    //
    //  On connection error , notify the user and stop
    //
    public void showErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog is not cancelable, so the only way out is the confirm button, which finishes
        // the activity.
        builder.setMessage(R.string.auto_bg_remove_error_occured).setCancelable(false).setPositiveButton(
                R.string.confirm,
                (dialog, id) -> onErrorConfirmed(dialog, id));
        builder.show();
    }

    //
    //  A failed download or save closes the loading dialog and tells the user (from any thread)
    //
    private void showDownloadError() {
        // Both UI calls are posted with runOnUiThread because callers include the AsyncTask's
        // background thread.
        runOnUiThread(() -> {
            loadingDialog.dismiss();
            showErrorDialog();
        });
    }

    //
    //  Hands the selected image to the page's file chooser
    //
    public void sendFileChooserResult() {
        // Precondition: onShowFileChooser must have stored a callback. The array holds exactly one
        // URI, and the field is cleared because each chooser request is answered once.
        filePathCallback.onReceiveValue(new Uri[]{selectedImageUri});
        filePathCallback = null;
    }

    /**
     * Writes a lossless PNG, where the quality value of 100 has no effect for PNG. Only after the
     * stream closes without error does it dismiss the loading dialog and finish; a failure goes to
     * showDownloadError instead.
     */
    public void saveBitmapToFile(String fileLocation, Bitmap bitmap) {
        try (FileOutputStream out = new FileOutputStream(fileLocation)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
            showDownloadError();
            return;
        }

        loadingDialog.dismiss();
        finish();
    }

    private class BgRemoveWebViewClient extends WebViewClient {

        /**
         * Returning false lets the WebView load every navigation itself instead of handing links
         * elsewhere.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(webView, url);
            // Every finished page load runs the script again, so navigation inside the page
            // re-injects it. The mode 0 script clicks the large primary button at once and removes
            // the top navbar after 1 s. It then polls every 3 s until the result column appears,
            // hides that column and trims the surrounding elements. Finally it polls every 1 s
            // until the edit dropdown exists and hides the tabs, the delete button and the
            // dropdown.
            if (mode == 0) {
                // Remove.bg
                String pageScript = "javascript:(function() { " +
                        "function teste(){ " +
                        "if(document.querySelector('.col-md-4.d-flex.align-items-center.justify-content-center.text-center.fade-in-on-render')){" +
                        "document.querySelector('.mt-4.text-center.small').remove();" +
                        "document.querySelector('.text-center.pt-3.pt-md-4').remove();" +
                        "document.querySelector('.col-md-4.d-flex.align-items-center.justify-content-center.text-center.fade-in-on-render').setAttribute('style', 'display: none!important;');" +
                        "document.querySelector('.upload.d-flex').setAttribute('style', 'box-shadow: none;');" +
                        "document.querySelector('.upload-page.has-uploads').setAttribute('style', 'background: none;');" +
                        "function oxx(){ " +
                        "setTimeout(function(){ " +
                        "if(document.querySelector('.btn.btn-secondary.btn-sm.dropdown-toggle.dropdown-toggle-split.edit-btn.edit-btn-dropdown')){" +
                        "document.querySelector('.nav.nav-tabs').remove();" +
                        "document.querySelector('.btn.image-result--delete-btn').remove(); " +
                        "document.querySelector('.btn.btn-secondary.btn-sm.dropdown-toggle.dropdown-toggle-split.edit-btn.edit-btn-dropdown').setAttribute('style', 'display: none!important;'); " +
                        "}else{ oxx(); } " +
                        "}, 1000) " +
                        "}oxx();" +
                        "}else{ setTimeout(function(){ teste(); }, 3000); } " +
                        "} " +
                        "setTimeout(function(){ teste(); }, 3000);" +
                        "document.querySelector('#page-content').setAttribute('style', 'margin-top: 0;');" +
                        "document.querySelector('.btn.btn-primary.btn-lg').click();" +
                        "setTimeout(function(){" +
                        "document.querySelector('.navbar.navbar-expand-lg.navbar-light.fixed-top.d-none-mobile-app').remove();" +
                        "document.querySelector('.d-none-mobile-app').remove(); " +
                        "}, 1000);" +
                        "})()";
                webView.loadUrl(pageScript);

            } else if (mode == 1) {
                // Slazzer
                String pageScript = "javascript:(function(){" +
                        "if (document.querySelector('.btn.user_image_upload')) {\n" +
                        "    document.querySelector('.btn.user_image_upload').click();\n" +
                        "    setTimeout(function() {\n" +
                        "        document.querySelector('.btn.user_image_upload').click();\n" +
                        "    }, 500);\n" +
                        "} else {\n" +
                        "    document.querySelector('.mb-1 .btn.btn-primary').click();\n" +
                        "}\n" +
                        "setTimeout(function() {\n" +
                        "    if (document.querySelector('nav')) document.querySelector('nav').remove();\n" +
                        "    if (document.querySelector('footer')) document.querySelector('footer').remove();\n" +
                        "    document.querySelector('.try-more.btn2_upload').remove();\n" +
                        "    var a = document.querySelector('#main_image_container'); var works_block = a.querySelector('div');  var output_wrapper = works_block.querySelector('div');    var preview_row = output_wrapper.querySelector('div');  var original_image = preview_row.querySelector('div');      original_image.style.display = 'none';\n" +
                        "}, 1000);" +
                        "})()";
                // The mode 1 script clicks the upload button, and clicks it again after 500 ms, or
                // clicks the fallback primary button if the upload button is absent. After 1 s it
                // removes nav, footer and the try-more button and hides the first nested div
                // inside the main image container.
                webView.loadUrl(pageScript);
            }

            // Three seconds after each page finish the network is checked. If online, the splash
            // and loading dialog go away; if not, the error dialog appears and its button finishes
            // the activity.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isNetworkAvailable()) {
                        splashLayout.setVisibility(View.GONE);
                        loadingDialog.dismiss();
                    } else {
                        showErrorDialog();
                    }
                }
            }, 3000);
        }
    }

    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.confirm).setMessage(R.string.cancel_auto_bg_remove_operation).setCancelable(false).setPositiveButton(
                R.string.cancel,
                (dialog, id) -> onCancelConfirmed(dialog, id));
        builder.setNegativeButton(R.string.decline, (dialog, id) -> onDeclineCancel(dialog, id));

        builder.show();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.auto_bg_remove_activity_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;

        } else if (id == R.id.action_confirm) {
            // Confirm injects the mode's download script, and the resulting click reaches the
            // download listener and startDownload. Each script waits 500 ms before its final
            // click, or uses a fallback button when the expected element is missing.
            if (mode == 1)
                webView.loadUrl("javascript:(function() {" +
                        "if (document.querySelector('.original-image')){" +
                        "var x=document.querySelector('.original-image');" +
                        "setTimeout(function() {" +
                        "x.querySelector('a').click();" +
                        "},500);" +
                        "}" +
                        "else{" +
                        "document.querySelector('.mb-1 .btn.btn-primary').click();" +
                        "}})()");
            else if (mode == 2)
                webView.loadUrl("javascript:(function() {" +
                        "setTimeout(function() {" +
                        "document.querySelector('prev-image-download-link').click();" +
                        "},500);})()");
            else if (mode == 0)
                webView.loadUrl("javascript:(function() { " +
                        "if(document.querySelector('.editor-button.download-button.d-sm-none')){" +
                        "document.querySelector('.editor-button.download-button.d-sm-none').click();" +
                        "setTimeout(function(){ " +
                        "document.querySelector('.download-overlay .content .btn.btn-primary.btn-lg').click(); " +
                        "}, 500);}" +
                        "else{" +
                        "document.querySelector('.mb-1 .btn.btn-primary').click(); " +
                        "}" +
                        "})()");

            // RESULT_OK is set as soon as confirm is tapped, before the download finishes; the
            // caller receives it when one of the finish calls runs.
            setResult(Activity.RESULT_OK);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
