/*
 * Gson target for the reply to an area state change: a success flag, the error text and the failed
 * zones kept as raw JSON.
 */
package lt.lanlelin.protegus_gmseg.objects.simplejsonobjects;

import com.google.gson.JsonElement;

public class AreaStatusChangeResult {
    private boolean success;
    private String error;
    /**
     * Kept as a JsonElement so that any JSON shape is accepted.
     */
    private JsonElement failed_zones;

    public boolean isSuccess() {
        return success;
    }

    public String getError() {
        return error;
    }

    /**
     * The zones that kept the area from changing as JSON text; "[]" when there are none.
     */
    public String getFailedZones() {
        return failed_zones == null ? "[]" : failed_zones.toString();
    }
}
