/*
 * Declares one GET call reporting the new and previous push tokens; device_type and version are
 * fixed in the path, and Retrofit appends both token parameters.
 */
package app.api;

import lt.lanlelin.protegus_gmseg.objects.simplejsonobjects.UpdatePushTokenResult;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface PushTokenApi {
    @GET("api/notifications/update-token?device_type=android&version=3")
    Call<UpdatePushTokenResult> updateToken(@Query("device_token") String deviceToken,
                                            @Query("device_old_token") String oldToken);
}
