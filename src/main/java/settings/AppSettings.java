/*
 * Reads and writes a single settings preferences file. Each getter falls back to a default, and
 * each setter writes with apply.
 */
package settings;

import android.content.Context;
import android.content.SharedPreferences;

import lt.lanlelin.protegus_gmseg.AppContext;

/**
 * The push token and the translations, kept in the app's SharedPreferences so that they outlive a
 * restart.
 */
public class AppSettings {
    private final SharedPreferences prefs;

    private AppSettings(Context context) {
        prefs = context.getSharedPreferences("lt.lanlelin.protegus_gmseg.settings", Context.MODE_PRIVATE);
    }

    /**
     * Builds a new wrapper on every call from the application object, so AppContext.onCreate must
     * have run first.
     */
    public static AppSettings getInstance() {
        return new AppSettings(AppContext.getInstance());
    }

    public String getGcmToken() {
        return prefs.getString("gcm_token", "");
    }

    public void setGcmToken(String token) {
        prefs.edit().putString("gcm_token", token).apply();
    }

    public boolean isGcmTokenSent() {
        return prefs.getBoolean("gcm_token_sent", false);
    }

    public void setGcmTokenSent(boolean sent) {
        prefs.edit().putBoolean("gcm_token_sent", sent).apply();
    }

    public void saveTranslation(String key, String text) {
        // Keys get a t. prefix, so mobileapp.buttons.addWidget is stored as
        // t.mobileapp.buttons.addWidget.
        prefs.edit().putString("t." + key, text).apply();
    }

    /**
     * The stored text, or the key itself while none is stored.
     */
    public String getTranslation(String key) {
        return prefs.getString("t." + key, key);
    }
}
