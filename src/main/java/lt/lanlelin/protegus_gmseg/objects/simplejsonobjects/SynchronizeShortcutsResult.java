package lt.lanlelin.protegus_gmseg.objects.simplejsonobjects;

/**
 * Server reply that no code reads.
 */
public class SynchronizeShortcutsResult {
}
