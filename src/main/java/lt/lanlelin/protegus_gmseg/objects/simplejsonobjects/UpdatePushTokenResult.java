package lt.lanlelin.protegus_gmseg.objects.simplejsonobjects;

/**
 * A token update is answered in the same form as the device id registration.
 */
public class UpdatePushTokenResult extends SetIdResult {
}
