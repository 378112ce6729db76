/*
 * Gson target for a reply that carries only a success flag.
 */
package lt.lanlelin.protegus_gmseg.objects.simplejsonobjects;

public class SetIdResult {
    private boolean success;

    public boolean isSuccess() {
        return success;
    }
}
