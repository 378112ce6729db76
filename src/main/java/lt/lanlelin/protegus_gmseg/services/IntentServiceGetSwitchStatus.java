/*
 * Fetches the current state of one switch for a widget or pinned shortcut and reports it on
 * "lt.protegus_gmseg.BROADCAST". It follows the same steps as the PGM status service, except that
 * the shortcut type must be "switch" and success replies carry widget_type 0. The "shortcut_id"
 * splits on "|" into three parts, whose first part is the id sent to the API. A widget_id of 0
 * means a shortcut, whose stored copy is updated through SessionStarter. Connection failures, HTTP
 * errors, negative results and reading errors each send a broadcast with widget_id, shortcut_id
 * and its own error extra.
 */
package lt.lanlelin.protegus_gmseg.services;

import storage.SessionStarter;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import app.api.SecurityApiClient;

import lt.lanlelin.protegus_gmseg.objects.simplejsonobjects.SwitchStatusResult;

import retrofit2.Call;
import retrofit2.Response;

public class IntentServiceGetSwitchStatus extends IntentService {

	public IntentServiceGetSwitchStatus() {
		super("IntentServiceGetSwitchStatus");
	}

	@Override
	protected void onHandleIntent(Intent i) {
	    if(i != null) {

            String shortcutId = i.getStringExtra("shortcut_id");
            // A missing extra gives 0, the value that later selects the shortcut path.
            Integer widgetId = i.getIntExtra("widget_id",0);

            String pgmId = "0";

            // The pipe is escaped because split takes a regular expression. An id such as
            // "8|switch|2" yields "8"; any other number of parts keeps the default "0" and skips
            // the type check.
            String [] shortcutParts = shortcutId.split("\\|");

            if(shortcutParts.length == 3) {
                pgmId = shortcutParts[0];

                // Only switch shortcuts are handled; others end the run without a broadcast.
                if(!shortcutParts[1].contentEquals("switch")) {
                    // Shortcutas ne switch
                    return;
                }
            }

            log("Getting current status of switch " + shortcutId);

		    Call<SwitchStatusResult> call = SecurityApiClient.getApi().getSwitchStatus(pgmId);

		    // This stays null when execute throws, so the run stops after the connection-error
		    // broadcast.
		    Response<SwitchStatusResult> response = null;
		    try {
			    response = call.execute();

		    } catch (Exception e) {
			    log(e.getMessage());

			    // Pranesam broadcast receiverius apie klaida
				Intent dataBroadcastIntent = new Intent("lt.protegus_gmseg.BROADCAST").putExtra("widget_id", widgetId).putExtra("shortcut_id", shortcutId).putExtra("connection_error", true);
				// Siunciamas broadcast
				LocalBroadcastManager.getInstance(this).sendBroadcast(dataBroadcastIntent);
		    }

		    // This prevents a second, success-path broadcast after a connection failure.
		    if(response == null) {
			    return;
		    }

			try {
				    // Retrofit's isSuccess holds only for HTTP codes 200 to 299.
				    if (response.isSuccess()) {
					    log("Status received, updating icon.");

					    SwitchStatusResult obj = response.body();

					    if(obj.isSuccess()){

						    boolean isOn = obj.isOn();
						    boolean isEnabled = obj.isEnabled();
						    String name = obj.getName();
						    String icon = obj.getIcon();
							Integer id = obj.getPgm_id();
							Integer system_id = obj.getSystem_id();

						    // Widgets keep no stored copy here; they are updated only through the
						    // broadcast.
						    if(widgetId == 0) {
							    // Ne widgetas, o shortcutas: atnaujinam issaugota shortcuta
							    SessionStarter session = new SessionStarter(getApplicationContext());

							    // The stored shortcut gets type "switch", where the PGM service
							    // stores "pgm".
							    session.updateShortcut(shortcutId, isOn, isEnabled, name, icon, "switch", id);
						    }

						    // widget_type 0 separates this reply from PGM replies, which use 1.
						    Intent dataBroadcastIntent = new Intent("lt.protegus_gmseg.BROADCAST").putExtra("icon_number", icon).putExtra("is_on", isOn).putExtra("enabled", isEnabled).putExtra("pgm_id", id).putExtra("system_id", system_id).putExtra("widget_id", widgetId).putExtra("shortcut_id", shortcutId).putExtra("widget_type", 0);
						    // Siunciamas broadcast
						    LocalBroadcastManager.getInstance(this).sendBroadcast(dataBroadcastIntent);
					    } else {
						    Intent dataBroadcastIntent = new Intent("lt.protegus_gmseg.BROADCAST").putExtra("widget_id", widgetId).putExtra("shortcut_id", shortcutId).putExtra("error", obj.getError());
						    LocalBroadcastManager.getInstance(this).sendBroadcast(dataBroadcastIntent);
					    }

				    } else {
					    // The HTTP status is sent as text, e.g. "500".
					    Intent dataBroadcastIntent = new Intent("lt.protegus_gmseg.BROADCAST").putExtra("widget_id", widgetId).putExtra("shortcut_id", shortcutId).putExtra("request_error", Integer.toString(response.code()));
					    LocalBroadcastManager.getInstance(this).sendBroadcast(dataBroadcastIntent);
				    }
		    } catch (Exception e) {
			    // A reply that cannot be read, such as a missing body, ends in the generic "App
			    // error".
			    log(e.getMessage());
			    Intent dataBroadcastIntent = new Intent("lt.protegus_gmseg.BROADCAST").putExtra("widget_id", widgetId).putExtra("shortcut_id", shortcutId).putExtra("error", "App error");
			    LocalBroadcastManager.getInstance(this).sendBroadcast(dataBroadcastIntent);
		    }

	    }
    }

    private void log(String message) {
    }

}
