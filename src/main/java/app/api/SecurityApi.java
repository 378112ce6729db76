/*
 * Declares the calls made through SecurityApiClient's cookie-carrying Retrofit instance: area and
 * switch listings and status reads, area status changes, zone bypass, switch state changes, and
 * shortcut, device-id and translation sync. Each method returns an unexecuted Call that the caller
 * runs with execute or enqueue, and Gson reads the body into the named result class.
 */
package app.api;

import java.util.Map;

import lt.lanlelin.protegus_gmseg.objects.simplejsonobjects.AreaStatusChangeResult;
import lt.lanlelin.protegus_gmseg.objects.simplejsonobjects.AreaStatusResult;
import lt.lanlelin.protegus_gmseg.objects.simplejsonobjects.GetAreaListResult;
import lt.lanlelin.protegus_gmseg.objects.simplejsonobjects.GetSwitchListResult;
import lt.lanlelin.protegus_gmseg.objects.simplejsonobjects.PgmStatusResult;
import lt.lanlelin.protegus_gmseg.objects.simplejsonobjects.ReactResult;
import lt.lanlelin.protegus_gmseg.objects.simplejsonobjects.SetIdResult;
import lt.lanlelin.protegus_gmseg.objects.simplejsonobjects.SetSwitchStatusResult;
import lt.lanlelin.protegus_gmseg.objects.simplejsonobjects.SwitchIconsResult;
import lt.lanlelin.protegus_gmseg.objects.simplejsonobjects.SwitchStatusResult;
import lt.lanlelin.protegus_gmseg.objects.simplejsonobjects.SynchronizeShortcutsResult;
import lt.lanlelin.protegus_gmseg.objects.simplejsonobjects.TranslationResult;
import lt.lanlelin.protegus_gmseg.objects.simplejsonobjects.ZoneBypassResult;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface SecurityApi {

    /**
     * A path starting with a slash resolves from the host root and drops any path in the base URL,
     * while paths without one, such as bypassZones, are appended to the base path; with the
     * default base URL both forms reach the same address.
     */
    @GET("/api/get-area-list")
    Call<GetAreaListResult> getAreaList();


    // bypassas
    @FormUrlEncoded
    @POST("system/view/{systemObj}/area/bypass-zones")
    Call<ZoneBypassResult> bypassZones(@Path(value = "systemObj", encoded = true) Integer systemObj,
                                       @Query("bypass_area_id") Integer bypass_area_id,
                                       @Query("pin_bypass") String pin_bypass,
                                       @FieldMap Map<String, String> zonesMap);


    @GET("/api/get-switch-status")
    Call<SwitchStatusResult> getSwitchStatus(
            @Query("item_id") String itemId
    );

    @GET("/api/get-switch-pgm-list")
    Call<GetSwitchListResult> getSwitchList();

    /**
     * With encoded = true, systemObj goes into the path as given, without percent-encoding. id and
     * state travel as query parameters, not in a request body.
     */
    @POST("/system/view/{systemObj}/pgm/status")
    Call<SetSwitchStatusResult> setSwitchStatus(@Path(value = "systemObj", encoded = true) String systemObj,
                                                @Query("id") Integer id,
                                                @Query("state") Integer state);

    @GET("/api/get-pgm-status")
    Call<PgmStatusResult> getPgmStatus(@Query("pgm_id") String pgmId);

    /**
     * Both path values are inserted unencoded, and Retrofit refuses a null path value when
     * building the request.
     */
    @POST("system/view/{systemObj}/react/{areaObj}")
    Call<ReactResult> react(@Path(value = "systemObj", encoded = true) Integer systemObj,
                            @Path(value = "areaObj", encoded = true) Integer areaObj);

    @GET("/api/get-area-status")
    Call<AreaStatusResult> getAreaStatus(@Query("area_id") String area_id);


    /**
     * The PIN and the new state are query parameters of a GET, so they form part of the request
     * URL.
     */
    @GET("/api/set-area-status")
    Call<AreaStatusChangeResult> setAreaStatus(@Query("area_id") String area_id,
                                               @Query("pin") String pin,
                                               @Query("new_state") String newState);

    /**
     * Retrofit repeats numbers[] once per element, so {3, 7} sends two numbers[] parameters with
     * values 3 and 7; an empty array adds none.
     */
    @GET("/api/get-switch-icons")
    Call<SwitchIconsResult> getSwitchIcons(@Query("numbers[]") int[] numbers);

    @GET("/api/sync-shortcuts")
    Call<SynchronizeShortcutsResult> syncShortcuts(@Query("shortcuts[]") String[] shortcuts, @Query("device_id") String deviceId);

    /**
     * The token array is sent as repeated parameters[] entries beside device_id.
     */
    @GET("api/set-id")
    Call<SetIdResult> setId(@Query("device_id") String deviceId, @Query("parameters[]") String[] token);

    @GET("api/get-translation")
    Call<TranslationResult> getTranslation(@Query("key[]") String[] keys);

}
