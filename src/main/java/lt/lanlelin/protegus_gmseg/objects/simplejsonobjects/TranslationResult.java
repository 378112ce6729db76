/*
 * Gson target for the translation reply; a missing map gives "{}", an empty object.
 */
package lt.lanlelin.protegus_gmseg.objects.simplejsonobjects;

import com.google.gson.JsonElement;

public class TranslationResult {
    private boolean success;
    private JsonElement translations;

    public boolean isSuccess() {
        return success;
    }

    /**
     * The texts by key as JSON text.
     */
    public String getTranslations() {
        return translations == null ? "{}" : translations.toString();
    }
}
