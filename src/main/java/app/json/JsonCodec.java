/*
 * Wraps one Gson instance, shared by every JsonCodec, for turning JSON into objects and back.
 */
package app.json;

import com.google.gson.Gson;

import java.lang.reflect.Type;

public class JsonCodec {

    private static final Gson gson = new Gson();

    public <T> T fromJson(String json, Type type) {
        return gson.fromJson(json, type);
    }

    public String toJson(Object value) {
        return gson.toJson(value);
    }
}
