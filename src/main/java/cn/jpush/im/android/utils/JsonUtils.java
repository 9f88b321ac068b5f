/*
 * Converts objects to and from JSON with one shared Gson instance that skips any field lacking
 * @Expose, so such fields are neither written nor filled. Both fromJson overloads log a parse
 * error and return null rather than throw, so callers must handle null.
 */
package cn.jpush.im.android.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

/**
 * JSON through Gson; only fields marked {@code @Expose} are written and read.
 */
public final class JsonUtils {

    private static final Gson GSON = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    private JsonUtils() {
    }

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    public static <T> T fromJson(String json, Class<T> type) {
        try {
            return GSON.fromJson(json, type);
        } catch (JsonParseException e) {
            Logger.warn("JsonUtils", "bad json: " + e.getMessage());
            return null;
        }
    }

    /**
     * The TypeToken form carries generic types, such as a list with a given element type, which a
     * plain Class cannot express.
     */
    public static <T> T fromJson(String json, TypeToken<T> type) {
        try {
            return GSON.fromJson(json, type.getType());
        } catch (JsonParseException e) {
            Logger.warn("JsonUtils", "bad json: " + e.getMessage());
            return null;
        }
    }
}
