/*
 * Builds the user settings screen from an XML preference resource and sends every preference tap
 * to one handler. That handler signs in or out, opens the account and downloaded-pack screens,
 * shares the app, or opens web, store, Telegram and Instagram pages. setupPreferences runs from
 * onCreate and registers both activity-result launchers there, before any click can launch them.
 * Sign-in state lives in the SettingsStore authorization token, and the login switch mirrors it,
 * with the display name as its summary. Returning from the downloaded-packs screen can trigger a
 * Tapsell Plus interstitial ad when both ad flags in the settings are on.
 */
package ir.dorrevo.stickersaz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import ir.tapsell.plus.AdRequestCallback;
import ir.tapsell.plus.AdShowListener;
import ir.tapsell.plus.TapsellPlus;
import ir.tapsell.plus.model.TapsellPlusAdModel;
import ir.tapsell.plus.model.TapsellPlusErrorModel;

public class UserFragment extends PreferenceFragmentCompat {
    /**
     * One listener instance is shared by every preference; it forwards to onPreferenceClick, which
     * branches on the preference key.
     */
    private final Preference.OnPreferenceClickListener preference_click_listener = this::onPreferenceClick;
    /**
     * Cached copy of the stored token, where an empty string means signed out; it is re-read at
     * setup and again before opening account management.
     */
    private String token = null;
    private ActivityResultLauncher<Intent> login_launcher;
    private ActivityResultLauncher<Intent> packs_launcher;
    private Activity activity;
    private Context context;
    private SettingsStore session;
    private StorageHelper appUtils;
    private SwitchPreferenceCompat login_pref;


    // region Override Methods ---------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen is inflated here while onCreatePreferences stays empty; every key looked up
        // in setupPreferences must exist in this resource, or findPreference returns null and the
        // chained listener call throws.
        addPreferencesFromResource(R.xml.user_fragment_layout);
        setupPreferences();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }

    //endregion

    // region Private Methods ----------------------------------------------------------------------

    private void setupPreferences() {
        context = getContext();
        activity = getActivity();
        appUtils = new StorageHelper(context);
        session = new SettingsStore(context);

        // The pref_key_login entry must be a SwitchPreferenceCompat in the XML, or this cast
        // throws ClassCastException.
        login_pref = (SwitchPreferenceCompat) getPreferenceManager().findPreference("pref_key_login");
        login_pref.setOnPreferenceClickListener(preference_click_listener);
        getPreferenceManager().findPreference("pref_key_account_manage").setOnPreferenceClickListener(preference_click_listener);
        getPreferenceManager().findPreference("pref_key_downloaded_packs").setOnPreferenceClickListener(preference_click_listener);
        getPreferenceManager().findPreference("pref_key_share").setOnPreferenceClickListener(preference_click_listener);
        getPreferenceManager().findPreference("pref_key_rate").setOnPreferenceClickListener(preference_click_listener);
        getPreferenceManager().findPreference("pref_key_help").setOnPreferenceClickListener(preference_click_listener);
        getPreferenceManager().findPreference("pref_key_private_privacy").setOnPreferenceClickListener(preference_click_listener);
        getPreferenceManager().findPreference("pref_key_support").setOnPreferenceClickListener(preference_click_listener);
        getPreferenceManager().findPreference("pref_key_telegram_channel").setOnPreferenceClickListener(preference_click_listener);
        getPreferenceManager().findPreference("pref_key_instagram_page").setOnPreferenceClickListener(preference_click_listener);
        getPreferenceManager().findPreference("pref_key_ads").setOnPreferenceClickListener(preference_click_listener);

        // The switch's initial state follows the stored token: a non-empty token checks it and
        // shows the stored display name, anything else unchecks it.
        token = session.getAuthorizationToken();
        if (!token.isEmpty()) {
            login_pref.setChecked(true);
            login_pref.setSummary(session.getDisplayName());
        } else
            login_pref.setChecked(false);

        // A finished login with RESULT_OK shows the new display name; any other result, such as
        // backing out, unchecks the switch again so it does not show a signed-in state without a
        // login.
        login_launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (ActivityResult result) -> {
            if (result.getResultCode() == Activity.RESULT_OK)
                login_pref.setSummary(session.getDisplayName());
            else
                login_pref.setChecked(false);
        });

        // Runs for any result code, including a plain back press, so the ad check happens every
        // time the user leaves the downloaded-packs screen.
        packs_launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (ActivityResult result) -> {
            if (session.isAdShowEnabled() && session.isGooglePlayInterstitialAdShowEnabled())
                showInterstitialAd();
        });
    }

    private boolean onPreferenceClick(Preference preference) {
        Intent intent;
        switch (preference.getKey()) {
            case "pref_key_login":
                // Reads the switch's persisted value: true means the user turned it on and needs
                // to log in, false means they turned it off and are signing out.
                if (preference.getSharedPreferences().getBoolean("pref_key_login", false)) {
                    intent = new Intent(activity, LoginActivity.class);
                    login_launcher.launch(intent);
                } else {
                    signOut();
                }

                break;
            case "pref_key_account_manage":
                // Re-read because signing in or out since setup may have changed the token.
                token = session.getAuthorizationToken();
                if (!token.isEmpty())
                    startActivity(new Intent(activity, AccountManageActivity.class));
                else
                    appUtils.showToastResource(R.string.please_sign_in);
                break;
            case "pref_key_downloaded_packs":
                intent = new Intent(activity, DownloadedPacksActivity.class);
                packs_launcher.launch(intent);
                break;
            case "pref_key_share":
                StorageHelper.shareText(context, getString(R.string.app_share_text));
                break;
            case "pref_key_help":
                // The help, privacy and ad-plan pages all use the stored server address with a
                // fixed path appended.
                openUrl(session.getServerAddress() + "/help");
                break;
            case "pref_key_private_privacy":
                openUrl(session.getServerAddress() + "/private-privacy");
                break;
            case "pref_key_ads":
                openUrl(session.getServerAddress() + "/ad-plans");
                break;
            case "pref_key_rate":
                appUtils.openAppOnPlayStore();
                break;
            case "pref_key_support":
                appUtils.openTelegramDomain("support_contact");
                break;
            case "pref_key_telegram_channel":
                appUtils.openTelegramDomain("demo_channel");
                break;
            case "pref_key_instagram_page":
                appUtils.openInstagramProfile("demo_channel");
                break;
        }

        // Returning false reports the click as not consumed, so the preference framework goes on
        // with its default click handling.
        return false;
    }

    /**
     * Opens the URL through an implicit ACTION_VIEW intent; startActivity throws
     * ActivityNotFoundException if no installed app can handle it.
     */
    private void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    private void signOut() {
        // Clears the stored token and the summary; the click has already unchecked the switch.
        session.setAuthorizationToken(null);
        login_pref.setSummary(null);

        appUtils.showToastResource(R.string.signed_out);
    }

    /**
     * Two-step ad flow: request an ad for the zone id from resources, then show it using the
     * response id from that request's callback.
     */
    private void showInterstitialAd() {
        TapsellPlus.requestInterstitialAd(activity, getString(R.string.tapsell_interstitial_zone_id),
                new AdRequestCallback() {
                    @Override
                    public void response(TapsellPlusAdModel tapsellPlusAdModel) {
                        super.response(tapsellPlusAdModel);

                        String adId = tapsellPlusAdModel.getResponseId();
                        // The show callbacks only call through to the library's defaults, so
                        // opening, closing or a display error changes nothing on this screen.
                        TapsellPlus.showInterstitialAd(activity, adId, new AdShowListener() {
                            @Override
                            public void onOpened(TapsellPlusAdModel tapsellPlusAdModel) {
                                super.onOpened(tapsellPlusAdModel);
                            }

                            @Override
                            public void onClosed(TapsellPlusAdModel tapsellPlusAdModel) {
                                super.onClosed(tapsellPlusAdModel);
                            }

                            @Override
                            public void onError(TapsellPlusErrorModel tapsellPlusErrorModel) {
                                super.onError(tapsellPlusErrorModel);
                            }
                        });
                    }

                    // A failed ad request is dropped silently; no ad is shown and the user sees
                    // nothing.
                    @Override
                    public void error(String message) {
                    }
                });
    }

    // endregion
}
