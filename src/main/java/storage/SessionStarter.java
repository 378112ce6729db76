/*
 * Stores each shortcut's last known state as a JSON string keyed by shortcut id in its own
 * preferences file. start reports all ids together with the device id, then sends one status
 * request per shortcut. The results of those requests come back through updateShortcut.
 */
package storage;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import app.api.SecurityApiClient;

import java.util.Map;

import lt.lanlelin.protegus_gmseg.services.IntentServiceGetPgmStatus;
import lt.lanlelin.protegus_gmseg.services.IntentServiceGetSwitchStatus;

import org.json.JSONObject;

import util.Logger;

/**
 * Keeps the saved shortcuts' state, one JSON entry per shortcut id, and syncs them with the server
 * when a session starts.
 */
public class SessionStarter {
    private final Context context;
    private final SharedPreferences prefs;

    public SessionStarter(Context context) {
        // Keeps the application context so the worker thread holds no activity.
        this.context = context.getApplicationContext();
        prefs = context.getSharedPreferences("lt.lanlelin.protegus_gmseg.shortcuts", Context.MODE_PRIVATE);
    }

    public void updateShortcut(String shortcutId, boolean isOn, boolean isEnabled, String name, String icon, String type, Integer id) {
        try {
            // org.json drops a key whose value is null, so a null name, icon or id is left out of
            // the entry.
            JSONObject shortcut = new JSONObject().put("on", isOn).put("enabled", isEnabled)
                    .put("name", name).put("icon", icon).put("type", type).put("id", id);
            prefs.edit().putString(shortcutId, shortcut.toString()).apply();
        } catch (Exception e) {
            Logger.log(false, "SessionStarter", e.toString());
        }
    }

    /**
     * Off the main thread: sends the saved shortcut ids with the device id, then asks the status
     * service of each shortcut's type for its state, which updateShortcut then stores.
     */
    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, ?> saved = prefs.getAll();
                String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                try {
                    // The reply is not read; only an exception stops the status requests.
                    SecurityApiClient.getApi().syncShortcuts(saved.keySet().toArray(new String[0]), deviceId).execute();

                    for (Map.Entry<String, ?> shortcut : saved.entrySet()) {
                        // The whole loop sits in one try, so a single entry without valid JSON or
                        // without a type ends the requests for all remaining entries.
                        String type = new JSONObject(String.valueOf(shortcut.getValue())).getString("type");
                        // Any type other than pgm goes to the switch service.
                        Class<?> service = type.equals("pgm") ? IntentServiceGetPgmStatus.class : IntentServiceGetSwitchStatus.class;
                        context.startService(new Intent(context, service).putExtra("shortcut_id", shortcut.getKey()));
                    }
                } catch (Exception e) {
                    Logger.log(false, "SessionStarter", e.toString());
                }
            }
        }).start();
    }
}
