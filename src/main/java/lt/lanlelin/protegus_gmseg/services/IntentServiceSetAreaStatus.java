/*
 * Asks the API to change an area's status using the item id, the area PIN and the current icon
 * number, and reports the result on "lt.protegus_gmseg.BROADCAST" with the caller's "step". A
 * connection failure sends connection_error and ends the run. A negative reply that lists failed
 * zones sends them as "area_failed_zones"; otherwise it sends the error text. Only the
 * connection-failure and HTTP-error broadcasts also carry widget_id and shortcut_id; the other
 * outcomes carry the step without them.
 */
package lt.lanlelin.protegus_gmseg.services;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import app.api.SecurityApiClient;

import lt.lanlelin.protegus_gmseg.objects.simplejsonobjects.AreaStatusChangeResult;

import retrofit2.Call;
import retrofit2.Response;

public class IntentServiceSetAreaStatus extends IntentService {

	public IntentServiceSetAreaStatus() {
		super("IntentServiceSetAreaStatus");
	}

	@Override
	protected void onHandleIntent(Intent i) {
	    if(i != null) {

            String currentIcon = i.getStringExtra("icon_number");
            String shortcutId = i.getStringExtra("shortcut_id");
            Integer widgetId = i.getIntExtra("widget_id",0);
            // A missing item id gives 0, and it is turned into text because the API takes a
            // string.
            Integer itemId = i.getIntExtra("item_id",0);

            String areaPin = i.getStringExtra("area_pin");
            String step = i.getStringExtra("step");

            // The current icon number is sent along with the PIN, as read from the intent.
            Call<AreaStatusChangeResult> call = SecurityApiClient.getApi().setAreaStatus(itemId.toString(),areaPin, currentIcon);
		    // This stays null when execute throws, so the check below stops the run after the
		    // connection-error broadcast.
		    Response<AreaStatusChangeResult> response = null;
            try {
                response = call.execute();

            } catch (Exception e) {

                if(e.getMessage() != null) {
                    log(e.getMessage());
                }

                Intent dataBroadcastIntent = new Intent("lt.protegus_gmseg.BROADCAST").putExtra("widget_id", widgetId).putExtra("shortcut_id", shortcutId).putExtra("step", step).putExtra("connection_error", true);
                // Siunciamas broadcast
                LocalBroadcastManager.getInstance(this).sendBroadcast(dataBroadcastIntent);
            }

		    // This keeps a reply-handling broadcast from following the connection-error one.
		    if(response == null) {
			    return;
		    }
            try {
                if (response.isSuccess()) {

                    AreaStatusChangeResult obj = response.body();

                    if(obj.isSuccess()) {
	                    log("success");
	                    Intent dataBroadcastIntent = new Intent("lt.protegus_gmseg.BROADCAST");
                        dataBroadcastIntent.putExtra("step", step);
                        // Siunciamas broadcast
                        LocalBroadcastManager.getInstance(this).sendBroadcast(dataBroadcastIntent);

                    } else {
	                    // The failed zones arrive as text, and only exactly "[]" counts as none.
	                    // For example "[4,9]" is sent on as area_failed_zones, while "[]" falls
	                    // through to the plain error broadcast.
	                    if(!obj.getFailedZones().contentEquals("[]")) {
		                    // Tai reiskia, jog TRUZKO ZONA, komanda nebuvo atlikta.

		                    Intent dataBroadcastIntent = new Intent("lt.protegus_gmseg.BROADCAST").putExtra("step", step).putExtra("area_failed_zones", obj.getFailedZones());
		                    LocalBroadcastManager.getInstance(this).sendBroadcast(dataBroadcastIntent);
	                    } else {
		                    log("Failed to change Area status. " + obj.getError());

		                    Intent dataBroadcastIntent = new Intent("lt.protegus_gmseg.BROADCAST");
		                    dataBroadcastIntent.putExtra("error", obj.getError());
                            dataBroadcastIntent.putExtra("step", step);
		                    LocalBroadcastManager.getInstance(this).sendBroadcast(dataBroadcastIntent);
	                    }
                    }

                } else {
                    // Unlike the success and negative paths, this broadcast also names the widget
                    // and shortcut, together with the HTTP code as text.
                    Intent dataBroadcastIntent = new Intent("lt.protegus_gmseg.BROADCAST").putExtra("widget_id", widgetId).putExtra("shortcut_id", shortcutId).putExtra("step", step).putExtra("request_error", Integer.toString(response.code()));
                    LocalBroadcastManager.getInstance(this).sendBroadcast(dataBroadcastIntent);

                    log("Request failed");
                }
            } catch (Exception e) {
			    // A reply that can't be read, such as an empty body, ends in the generic "App
			    // error", so the caller still learns the outcome.
			    if(e.getMessage() != null) {
				    log(e.getMessage());
			    }

			    Intent dataBroadcastIntent = new Intent("lt.protegus_gmseg.BROADCAST").putExtra("step", step).putExtra("error", "App error");
			    LocalBroadcastManager.getInstance(this).sendBroadcast(dataBroadcastIntent);
            }
        }
    }

    private void log(String message) {
    }

}
