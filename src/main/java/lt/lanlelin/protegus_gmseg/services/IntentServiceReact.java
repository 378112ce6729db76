/*
 * Sends a react request for a system and area and reports the outcome on
 * "lt.protegus_gmseg.BROADCAST". The caller's "step" extra is echoed in every broadcast, so the
 * receiver can match the reply to the step it started. A success carries only the step. A negative
 * reply adds the server's error text. An HTTP failure adds the status code as request_error. Any
 * exception adds the generic "App error".
 */
package lt.lanlelin.protegus_gmseg.services;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import app.api.SecurityApiClient;

import lt.lanlelin.protegus_gmseg.objects.simplejsonobjects.ReactResult;

import retrofit2.Call;
import retrofit2.Response;

public class IntentServiceReact extends IntentService {

    public IntentServiceReact() {
        super("IntentServiceReact");
    }

    @Override
    protected void onHandleIntent(Intent i) {

	    if(i != null) {

		    // Missing ids default to 0, which is passed to the API unchanged.
		    int systemId = i.getIntExtra("system_id", 0);
		    int areaID = i.getIntExtra("area_id", 0);
            // This may be null if the caller sent no step; it is still put into every broadcast as
            // it stands.
            String step = i.getStringExtra("step");

		    Call<ReactResult> call = SecurityApiClient.getApi().react(systemId, areaID);

		    try {
		        // The blocking call runs on the IntentService worker thread.
		        Response<ReactResult> response = call.execute();

                if (response.isSuccess()) {
                    ReactResult reactResult = response.body();

                    if(reactResult.isSuccess()) {
	                    Intent dataBroadcastIntent = new Intent("lt.protegus_gmseg.BROADCAST");
                        dataBroadcastIntent.putExtra("step", step);

	                    LocalBroadcastManager.getInstance(this).sendBroadcast(dataBroadcastIntent);
                    } else {
		                log("Failed react. " + reactResult.getError());

	                    Intent dataBroadcastIntent = new Intent("lt.protegus_gmseg.BROADCAST");
	                    dataBroadcastIntent.putExtra("error", reactResult.getError());
                        dataBroadcastIntent.putExtra("step", step);
	                    LocalBroadcastManager.getInstance(this).sendBroadcast(dataBroadcastIntent);
                    }
                } else {
                    // The code goes out as text, e.g. "403".
                    Intent dataBroadcastIntent = new Intent("lt.protegus_gmseg.BROADCAST").putExtra("step", step).putExtra("request_error", Integer.toString(response.code()));

                    // Siunciamas broadcast
                    LocalBroadcastManager.getInstance(this).sendBroadcast(dataBroadcastIntent);
                }
            } catch(Exception e) {
		        // The message is logged only when present, since an exception may carry none.
		        if(e.getMessage() != null) {
			        log("Failed to react. " + e.getMessage());
		        }

		        Intent dataBroadcastIntent = new Intent("lt.protegus_gmseg.BROADCAST");
		        dataBroadcastIntent.putExtra("error", "App error");
                dataBroadcastIntent.putExtra("step", step);
		        LocalBroadcastManager.getInstance(this).sendBroadcast(dataBroadcastIntent);
		    }
        }
    }

    private void log(String message) {
    }

}
