package converter;

import com.google.gson.Gson;
import com.talrobex.mijiabt.data.model.gson.GsonDb;

/**
 * Reads the MijiaDevice `gson` column back into a GsonDb. The write side is GsonDb.toString(),
 * the same Gson JSON.
 */
public final class GsonDbConverter {
    public static GsonDb fromString(String value) {
        return value == null ? null : new Gson().fromJson(value, GsonDb.class);
    }
}
