package com.zallelix.xcahost.util;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {
    public interface Builder {
        void build(JSONObject json) throws JSONException;
    }

    /**
     * Builds a JSONObject through the given builder; a JSONException leaves what was put before it.
     */
    public static JSONObject create(Builder builder) {
        // Never returns null; the error is only logged, not thrown.
        JSONObject json = new JSONObject();
        try {
            builder.build(json);
        } catch (JSONException e) {
            android.util.Log.e("XCAHost", "build json error", e);
        }
        return json;
    }
}
