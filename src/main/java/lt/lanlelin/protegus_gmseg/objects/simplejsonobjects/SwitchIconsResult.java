/*
 * Gson target for the icon list, holding the icons as raw JSON and their numbers.
 */
package lt.lanlelin.protegus_gmseg.objects.simplejsonobjects;

import com.google.gson.JsonElement;

public class SwitchIconsResult {
    private JsonElement icons;
    private int[] numbers;

    /**
     * The icons by number as JSON text; "[]" when there are none.
     */
    public String getIcons() {
        // A missing icons field gives an empty string, not a JSON array.
        return icons == null ? "" : icons.toString();
    }

    public int[] getNumbers() {
        return numbers == null ? new int[0] : numbers;
    }
}
