/*
 * Runs as a JobIntentService job. The register action gets a fresh push token, stores it and sends
 * it together with the previously stored one. The send action resends the stored token, if there
 * is one. The sent flag is set only when both the HTTP call and the server report success.
 */
package lt.lanlelin.protegus_gmseg.services;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

import app.api.PushApiClient;

import com.google.android.gms.iid.InstanceID;

import lt.lanlelin.protegus_gmseg.R;
import lt.lanlelin.protegus_gmseg.objects.simplejsonobjects.UpdatePushTokenResult;

import retrofit2.Response;

import settings.AppSettings;

import util.Logger;

/**
 * Registers with the push service and sends the token to the server, or sends the stored token.
 */
public class IntentServiceGCMRegistration extends JobIntentService {

    /**
     * Job id 1; 2, 3 and 4 belong to the other JobIntentService classes.
     */
    public static void enqueueWork(Intent i, Context context) {
        enqueueWork(context, IntentServiceGCMRegistration.class, 1, i);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Read before the new token is stored so that it can be sent as the old one.
        String storedToken = AppSettings.getInstance().getGcmToken();
        try {
            if ("action_register_to_gcm_and_send_token".equals(intent.getAction())) {
                String token = InstanceID.getInstance(this).getToken(getString(R.string.gcm_defaultSenderId), "GCM");
                AppSettings.getInstance().setGcmToken(token);
                sendToken(token, storedToken);
            } else if ("action_send_token".equals(intent.getAction()) && !storedToken.equals("")) {
                sendToken(storedToken, storedToken);
            }
        } catch (Exception e) {
            Logger.log(false, "ISGCMRegistration", e.toString());
        }
    }

    private void sendToken(String token, String oldToken) throws Exception {
        Response<UpdatePushTokenResult> response = PushApiClient.getApi().updateToken(token, oldToken).execute();
        if (response.isSuccess() && response.body().isSuccess()) {
            AppSettings.getInstance().setGcmTokenSent(true);
        }
    }
}
