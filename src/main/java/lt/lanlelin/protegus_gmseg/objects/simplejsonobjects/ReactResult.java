/*
 * Gson target for a command reply, holding a success flag and the error text.
 */
package lt.lanlelin.protegus_gmseg.objects.simplejsonobjects;

public class ReactResult {
    private boolean success;
    private String error;

    public boolean isSuccess() {
        return success;
    }

    public String getError() {
        return error;
    }
}
