/*
 * Fetches the user's switch list from the API and passes it on through the local broadcast action
 * "lt.protegus_gmseg.SWITCH_LIST". A positive reply puts the switches under "list". A negative one
 * puts getLoggedIn() under "error_not_logged_in" instead. HTTP errors and exceptions are only
 * logged, so no broadcast is sent in those cases.
 */
package lt.lanlelin.protegus_gmseg.services;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import app.api.SecurityApiClient;

import lt.lanlelin.protegus_gmseg.objects.simplejsonobjects.GetSwitchListResult;

import retrofit2.Call;
import retrofit2.Response;

public class IntentServiceGetSwitchList extends IntentService {

	public IntentServiceGetSwitchList() {
		super("IntentServiceGetSwitchList");
	}

	@Override
	protected void onHandleIntent(Intent i) {
	    if(i != null) {

		    log("Begin");

	    	// The call is run synchronously on the IntentService worker thread.
	    	Call<GetSwitchListResult> call = SecurityApiClient.getApi().getSwitchList();

            try {
                Response<GetSwitchListResult> response = call.execute();

                if (response.isSuccess()) {
                    log("Switches received.");

                    GetSwitchListResult obj = response.body();

                    // Receivers tell the two outcomes apart by which extra is present.
                    if(obj.isSuccess()) {
	                    log("Is a success");

	                    Intent dataBroadcastIntent = new Intent("lt.protegus_gmseg.SWITCH_LIST");
	                    dataBroadcastIntent.putExtra("list", obj.getSwitches());
	                    LocalBroadcastManager.getInstance(this).sendBroadcast(dataBroadcastIntent);
                    } else {
	                    log("Is a failure");

                    	// gali buti failinimas su neprisijungusiu klientu, dar kazkoks error
	                    Intent dataBroadcastIntent = new Intent("lt.protegus_gmseg.SWITCH_LIST");
	                    dataBroadcastIntent.putExtra("error_not_logged_in", obj.getLoggedIn());

	                    LocalBroadcastManager.getInstance(this).sendBroadcast(dataBroadcastIntent);
                    }
                }

            } catch (Exception e) {
		        // Only logging happens here, so a listener waiting on SWITCH_LIST gets nothing for
		        // a connection failure.
		        log(e.getMessage());
	        }
	    }
    }

    private void log(String message) {
    }

}
