package lt.lanlelin.protegus_gmseg.objects.simplejsonobjects;

/**
 * A switch's state comes in the same form as a PGM's.
 */
public class SwitchStatusResult extends PgmStatusResult {
}
