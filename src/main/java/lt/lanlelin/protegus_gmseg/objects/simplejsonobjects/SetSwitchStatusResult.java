package lt.lanlelin.protegus_gmseg.objects.simplejsonobjects;

/**
 * A switch change is answered in the same form as a react command.
 */
public class SetSwitchStatusResult extends ReactResult {
}
