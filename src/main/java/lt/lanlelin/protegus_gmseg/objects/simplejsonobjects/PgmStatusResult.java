/*
 * Gson target for a PGM state reply; SwitchStatusResult reuses the same form for switches.
 */
package lt.lanlelin.protegus_gmseg.objects.simplejsonobjects;

public class PgmStatusResult {
    private boolean success;
    private String error;
    private boolean on;
    private boolean enabled;
    private String name;
    private String icon;
    /**
     * Boxed so that an id missing from the reply stays null rather than 0, which means callers
     * must check it before unboxing.
     */
    private Integer pgm_id;
    private Integer system_id;

    public boolean isSuccess() {
        return success;
    }

    public String getError() {
        return error;
    }

    public boolean isOn() {
        return on;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public Integer getPgm_id() {
        return pgm_id;
    }

    public Integer getSystem_id() {
        return system_id;
    }
}
