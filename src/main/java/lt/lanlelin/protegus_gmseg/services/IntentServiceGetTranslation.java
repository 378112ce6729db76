/*
 * Downloads translated strings for a fixed set of keys and saves each one through AppSettings.
 * enqueueWork schedules the job with id 2. onHandleWork then calls processIntent, which loads the
 * translations without reading anything from the intent. The reply's translations field is a JSON
 * object text keyed by the same strings that were requested.
 */
package lt.lanlelin.protegus_gmseg.services;

import settings.AppSettings;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

import app.api.SecurityApiClient;

import util.Logger;

import lt.lanlelin.protegus_gmseg.objects.simplejsonobjects.TranslationResult;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class IntentServiceGetTranslation extends JobIntentService {

	public static void enqueueWork(Intent i, Context context) {
        // JobIntentService needs the same job id for every call of this class. The other services
        // use 3 and 4.
        enqueueWork(context, IntentServiceGetTranslation.class, 2, i);
    }

	@Override
    protected void onHandleWork(Intent intent) {
    	processIntent(intent);
    }

	protected void processIntent(Intent intent) {
		    loadTranslations();
	}

	private void loadTranslations() {
		Logger.log(false, "ISGetTranslations", "Gaunami vertimai...");

		// Each key is both sent in the request and read back from the reply. A key the server does
		// not return makes getString throw; keys earlier in the array are already saved, and later
		// ones are not.
		String[] translationKeys = {
				"mobileapp.errors.noConnection",
				"general.download.started",
				"general.download.finished",
				"mobileapp.errors.shortcutNotAvailable",
				"mobileapp.statuses.loadingSwitches",
				"mobileapp.titles.switchWidgetConfigurationHeader",
				"mobileapp.buttons.addWidget",
				"mobileapp.errors.switchListFailed",
				"mobileapp.buttons.logIn",
				"mobileapp.errors.notLoggedIn",
				"mobileapp.statuses.noSwitchesFound",
				"mobileapp.errors.connectionErrorTryAgain",
				"mobileapp.titles.clickToExit",
				"mobileapp.errors.pinTooShort",
				"mobileapp.statuses.loadingAreas",
				"mobileapp.statuses.noAreasFound",
				"mobileapp.titles.areaWidgetConfigurationHeader",
				"mobileapp.errors.areaListFailed",
				"systems.notifications.reactMessage",
				"mobileapp.errors.requestError",
				"systems.titles.bypassZones",
				"mobileapp.errors.areaPgmDisabled",
				"mobileapp.errors.areaPgmUnbound"
		};

        // The call is synchronous, which is allowed on the JobIntentService background thread.
        Call<TranslationResult> call = SecurityApiClient.getApi().getTranslation(translationKeys);

		try {
			Response<TranslationResult> response = call.execute();

			if (response.isSuccess()) {

				TranslationResult obj = response.body();

				// A negative reply saves nothing, so values saved earlier stay in place.
				if (obj.isSuccess()) {

					JSONObject translationObj = new JSONObject(obj.getTranslations());

					for(String key : translationKeys) {
						String translationValue = translationObj.getString(key);
						AppSettings.getInstance().saveTranslation(key, translationValue);
					}

				} else {

					Logger.log(false, "ISGetTranslations", "Kazkodel nepavyko gauti vertimu. Atsakymas neigiamas.");
				}
			} else {
				Logger.log(false, "ISGetTranslations", "Nepavyko gauti vertimu: " + response.errorBody().toString());
			}
		} catch (Exception e) {
			// Any failure, including a missing key or text that is not valid JSON, is logged here.
			// The final log line still runs afterward.
			Logger.log(false, "ISGetTranslations", e.toString());
		}

		Logger.log(false, "ISGetTranslations", "Baigta");
	}


}
