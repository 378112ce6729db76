/*
 * Registers the device's Settings.Secure.ANDROID_ID with the API, together with two tags: one
 * saying whether launcher shortcuts are supported and one giving the device type. The job runs
 * with id 3. When the reply is accepted and AppContext has an instance, it sets that instance's
 * device-id-sent flag. Every failure is only logged and leaves the flag as it was.
 */
package lt.lanlelin.protegus_gmseg.services;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.JobIntentService;

import app.api.SecurityApiClient;

import lt.lanlelin.protegus_gmseg.AppContext;
import lt.lanlelin.protegus_gmseg.objects.simplejsonobjects.SetIdResult;

import retrofit2.Call;
import retrofit2.Response;

public class IntentServiceSetId extends JobIntentService {

	/**
	 * The parameters come in the order context, then intent, which is the reverse of the
	 * enqueueWork methods in the other services.
	 */
	public static void enqueueWork(Context context, Intent i) {
        JobIntentService.enqueueWork(context, IntentServiceSetId.class, 3, i);
    }

	@Override
    protected void onHandleWork(Intent intent) {
    	registerDeviceId(intent);
    }

	protected void registerDeviceId(Intent i) {
	    if(i != null) {
		    log("Siunciamas irenginio ID...");

		    // ANDROID_ID is read through the content resolver and sent as returned, without any
		    // check.
		    String deviceId = Settings.Secure.getString(getContentResolver(),
				    Settings.Secure.ANDROID_ID);

		    log("ID yra : " + deviceId);

		    String tag1 = "";
		    // App shortcuts through ShortcutManager exist from API 25 (N_MR1), so the tag reflects
		    // the running platform level.
		    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
			    tag1 = "shortcuts_supported:yes";
		    } else {
			    tag1 = "shortcuts_supported:no";
		    }

		    String tag2 = "device_type:android";

	    	// Both tags go to the API as a single array next to the id.
	    	Call<SetIdResult> call = SecurityApiClient.getApi().setId(deviceId, new String[]{tag1, tag2});
		    try {

                Response<SetIdResult> response = call.execute();

                if (response.isSuccess()) {

                    SetIdResult obj = response.body();

                    if(obj.isSuccess()) {
                        // Without an AppContext instance the flag is not set, even when the server
                        // accepted the id.
                        if (AppContext.getInstance()  != null ) {
                            AppContext.getInstance().setDeviceIdSent(true);
                        }

                        log("Irenginio ID sekmingai nusiustas.");
                    } else {
	                    log("Irenginio ID nebuvo priimtas.");
                    }

                } else {
	                log("Nepavyko nusiusti irenginio ID. Nepavyko uzklausa.");
                }

            } catch (Exception e) {
                // Some exceptions carry no message, so a fixed text is logged instead.
                if(e.getMessage() == null) {
                    log("Nepavyko nusiusti irenginio ID. Klaidos teksto nera.");
                } else {
		            log("Nepavyko nusiusti irenginio ID: " + e.getMessage());
                }
            }
        }
    }

    private void log(String message) {
    }

}
