/*
 * Fetches the current state of one PGM output from the security API for a home-screen widget or a
 * pinned shortcut, and reports it on the local broadcast action "lt.protegus_gmseg.BROADCAST". The
 * intent's "shortcut_id" holds three "|"-separated parts: the first is the id sent to the API and
 * the second must be "pgm". A "widget_id" of 0 marks a shortcut rather than a widget. A connection
 * failure, an HTTP error, a negative API result and an exception while reading the reply each send
 * a broadcast with widget_id, shortcut_id and a distinct error extra. A success sends the full
 * state and, for shortcuts, also updates the stored shortcut through SessionStarter.
 */
package lt.lanlelin.protegus_gmseg.services;

import storage.SessionStarter;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import app.api.SecurityApiClient;

import lt.lanlelin.protegus_gmseg.objects.simplejsonobjects.PgmStatusResult;

import retrofit2.Call;
import retrofit2.Response;

public class IntentServiceGetPgmStatus extends IntentService {

	/**
	 * The name passed to IntentService names its worker thread, which runs each intent in turn.
	 */
	public IntentServiceGetPgmStatus() {
		super("IntentServiceGetPgmStatus");
	}

	@Override
	protected void onHandleIntent(Intent i) {
		
		if(i != null) {

            String shortcutId = i.getStringExtra("shortcut_id");
            // A missing extra gives 0, which the code later takes as the shortcut case.
            Integer widgetId = i.getIntExtra("widget_id",0);
			// "0" is what gets sent when the id does not split into exactly three parts. For
			// example "12|pgm|5" gives "12", while "12|pgm" keeps "0" and also skips the type
			// check below.
			String pgmId = "0";

			// split takes a regular expression, so the pipe must be escaped; a bare "|" would
			// match the empty string and split between every character.
			String [] shortcutParts = shortcutId.split("\\|");

			if(shortcutParts.length == 3) {
				pgmId = shortcutParts[0];

				// A shortcut of another type ends the run without any broadcast.
				if(!shortcutParts[1].contentEquals("pgm")) {
					// Shortcutas ne pgm
					return;
				}
			}

			log("Getting current status of pgm " + shortcutId);

			Call<PgmStatusResult> call = SecurityApiClient.getApi().getPgmStatus(pgmId);

			// This stays null when execute throws, so the check after the catch ends the run once
			// the connection-error broadcast has gone out.
			Response<PgmStatusResult> response = null;
			try {
				// execute blocks until the reply arrives, which is allowed because onHandleIntent
				// runs off the main thread.
				response = call.execute();
			} catch (Exception e) {
				log(e.getMessage());

                // Pranesam broadcast receiverius apie klaida
                Intent dataBroadcastIntent = new Intent("lt.protegus_gmseg.BROADCAST").putExtra("widget_id", widgetId).putExtra("shortcut_id", shortcutId).putExtra("connection_error", true);

                // Siunciamas broadcast
                LocalBroadcastManager.getInstance(this).sendBroadcast(dataBroadcastIntent);
			}

			if(response == null) {
				return;
			}

			try {
				// Retrofit's isSuccess is true only for HTTP codes 200 to 299.
				if (response.isSuccess()) {
					log("Pgm status received, updating icon.");


					// apdorojam pgm status rezultatus

					PgmStatusResult obj = response.body();

					if(obj.isSuccess()){

						boolean isOn = obj.isOn();
						boolean isEnabled = obj.isEnabled();
						String name = obj.getName();
						String icon = obj.getIcon();
						Integer id = obj.getPgm_id();
						Integer system_id = obj.getSystem_id();

						// Only shortcuts are saved; widgets learn the new state from the broadcast
						// alone.
						if(widgetId == 0) {
							// Ne widgetas, o shortcutas: atnaujinam issaugota shortcuta
							SessionStarter session = new SessionStarter(getApplicationContext());

							session.updateShortcut(shortcutId, isOn, isEnabled, name, icon, "pgm", id);
						}

						// widget_type 1 marks a PGM reply, while the switch status service sends 0
						// with otherwise the same extras.
						Intent dataBroadcastIntent = new Intent("lt.protegus_gmseg.BROADCAST").putExtra("icon_number", icon).putExtra("is_on", isOn).putExtra("enabled", isEnabled).putExtra("pgm_id", id).putExtra("system_id", system_id).putExtra("widget_id", widgetId).putExtra("shortcut_id", shortcutId).putExtra("widget_type", 1);

						// Siunciamas broadcast
						LocalBroadcastManager.getInstance(this).sendBroadcast(dataBroadcastIntent);
					} else {
						Intent dataBroadcastIntent = new Intent("lt.protegus_gmseg.BROADCAST").putExtra("widget_id", widgetId).putExtra("shortcut_id", shortcutId).putExtra("error", obj.getError());
						LocalBroadcastManager.getInstance(this).sendBroadcast(dataBroadcastIntent);
					}

				} else {
					// The HTTP status goes out as text, e.g. a 404 reply gives request_error
					// "404".
					Intent dataBroadcastIntent = new Intent("lt.protegus_gmseg.BROADCAST").putExtra("widget_id", widgetId).putExtra("shortcut_id", shortcutId).putExtra("request_error", Integer.toString(response.code()));
					LocalBroadcastManager.getInstance(this).sendBroadcast(dataBroadcastIntent);
				}
			} catch (Exception e) {
				// This catches failures while reading the reply, such as a missing body, and
				// reports them as the generic "App error".
				log(e.getMessage());
				Intent dataBroadcastIntent = new Intent("lt.protegus_gmseg.BROADCAST").putExtra("widget_id", widgetId).putExtra("shortcut_id", shortcutId).putExtra("error", "App error");
				LocalBroadcastManager.getInstance(this).sendBroadcast(dataBroadcastIntent);
			}

	    }
	}

	private void log(String message) {
	}

}
