package lib.common.util.json;

import org.json.JSONException;
import org.json.JSONObject;

public class ResourceHelper {

    /**
     * Reads a number or a numeric string as a float; a missing key throws.
     */
    public static float getFloat(JSONObject jo, String key) throws JSONException {
        return (float) jo.getDouble(key);
    }

    /**
     * Parts are joined in order; a null part appends the text null.
     */
    public static String concat(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            sb.append(part);
        }
        return sb.toString();
    }
}
