/*
 * Gson target for the switch list reply, holding success and session flags and the list kept as
 * raw JSON.
 */
package lt.lanlelin.protegus_gmseg.objects.simplejsonobjects;

import com.google.gson.JsonElement;

public class GetSwitchListResult {
    private boolean success;
    private boolean logged_in;
    private JsonElement switches;

    public boolean isSuccess() {
        return success;
    }

    public boolean getLoggedIn() {
        return logged_in;
    }

    /**
     * The switches and PGMs as JSON text.
     */
    public String getSwitches() {
        // A missing list gives "[]", an empty array.
        return switches == null ? "[]" : switches.toString();
    }
}
