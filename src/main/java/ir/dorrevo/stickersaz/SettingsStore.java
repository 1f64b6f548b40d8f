/*
 * Exposes the app's default SharedPreferences as typed getters and setters, with one preference
 * key per setting. Every accessor reads or writes the preferences directly, so values persist
 * across restarts and are shared with any other code using the same default file. Getters return a
 * fixed default when their key has never been written.
 */
package ir.dorrevo.stickersaz;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;

class SettingsStore {

    private SharedPreferences sharedPreferences;
    /**
     * One Editor is created in the constructor and reused by every setter. Each put is committed
     * or applied immediately, so no pending edits carry over between calls.
     */
    private SharedPreferences.Editor editor;

    SettingsStore(Context context) {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = sharedPreferences.edit();
    }
    @NonNull
    String getAdFilename() {
        return sharedPreferences.getString("filename", "");
    }

    void setAdFilename(String adFilename) {
        // commit writes synchronously on the calling thread, and its success flag is ignored.
        editor.putString("filename", adFilename).commit();
    }

    @NonNull
    String getAdLink() {
        return sharedPreferences.getString("adLink", "");
    }

    void setAdLink(String adLink) {
        editor.putString("adLink", adLink).commit();
    }

    boolean isAdShowEnabled() {
        // Boolean settings default to false, so every flag here stays off until its setter turns
        // it on.
        return sharedPreferences.getBoolean("adShowEnabled", false);
    }

    void setAdShowEnabled(boolean adShowEnabled) {
        editor.putBoolean("adShowEnabled", adShowEnabled).commit();
    }

    @NonNull
    String getAuthorizationToken() {
        return sharedPreferences.getString("authorizationToken", "");
    }

    void setAuthorizationToken(String authorizationToken) {
        editor.putString("authorizationToken", authorizationToken).commit();
    }

    void setCafeBazaarInterstitialAdShowEnabled(boolean enabled) {
        editor.putBoolean("cafeBazaarInterstitialAdShowEnabled", enabled).commit();
    }

    @NonNull
    String getDisplayName() {
        return sharedPreferences.getString("displayName", "");
    }

    void setDisplayName(String displayName) {
        editor.putString("displayName", displayName).commit();
    }

    @NonNull
    String getEmail() {
        return sharedPreferences.getString("email", "");
    }

    void setEmail(String email) {
        editor.putString("email", email).commit();
    }

    boolean isGooglePlayInterstitialAdShowEnabled() {
        return sharedPreferences.getBoolean("googlePlayInterstitialAdShowEnabled", false);
    }

    void setGooglePlayInterstitialAdShowEnabled(boolean enabled) {
        editor.putBoolean("googlePlayInterstitialAdShowEnabled", enabled).commit();
    }

    long getLastReadyToAddToTelegramPackId() {
        // Returns -1 when no pack id has been stored yet.
        return sharedPreferences.getLong("lastReadyToAddToTelegramPackId", -1);
    }

    void setLastReadyToAddToTelegramPackId(long packId) {
        editor.putLong("lastReadyToAddToTelegramPackId", packId).commit();
    }

    boolean isLocalAdShowEnabled() {
        return sharedPreferences.getBoolean("localAdShowEnabled", false);
    }

    void setLocalAdShowEnabled(boolean localAdShowEnabled) {
        editor.putBoolean("localAdShowEnabled", localAdShowEnabled).commit();
    }

    int getStickerViewWidth() {
        // Returns 0 before any width has been saved.
        return sharedPreferences.getInt("stickerViewWidth", 0);
    }

    void setStickerViewWidth(int width) {
        // Unlike the other setters, this uses apply, which updates memory at once and writes to
        // disk in the background. A reader in the same process still sees the new width
        // immediately.
        editor.putInt("stickerViewWidth", width).apply();
    }

    boolean isSendStickerEnabled() {
        return sharedPreferences.getBoolean("sendStickerEnabled", false);
    }

    void setSendStickerEnabled(boolean sendStickerEnabled) {
        editor.putBoolean("sendStickerEnabled", sendStickerEnabled).commit();
    }

    boolean isTelegramStickerCreateEnabled() {
        return sharedPreferences.getBoolean("telegramStickerCreateEnabled", false);
    }

    void setTelegramStickerCreateEnabled(boolean telegramStickerCreateEnabled) {
        editor.putBoolean("telegramStickerCreateEnabled", telegramStickerCreateEnabled).commit();
    }

    @NonNull
    String getTelegramUserId() {
        return sharedPreferences.getString("telegramUserId", "");
    }

    void setTelegramUserId(String telegramUserId) {
        editor.putString("telegramUserId", telegramUserId).commit();
    }

    boolean isShortenedStatisticsEnabled() {
        return sharedPreferences.getBoolean("shortenedStatisticsEnabled", false);
    }

    void setShortenedStatisticsEnabled(boolean shortenedStatisticsEnabled) {
        editor.putBoolean("shortenedStatisticsEnabled", shortenedStatisticsEnabled).commit();
    }

    /**
     * The backend's address: scheme, host and port, with no trailing slash. Its API and its static
     * files are under it.
     */
    @NonNull
    String getServerAddress() {
        // The built-in address is returned until setServerAddress stores another.
        return sharedPreferences.getString("serverAddress", "https://app-backend.example");
    }

    void setServerAddress(String serverAddress) {
        // The stored value replaces the default for every later read, so it should follow the
        // no-trailing-slash form described above.
        editor.putString("serverAddress", serverAddress).commit();
    }
}
