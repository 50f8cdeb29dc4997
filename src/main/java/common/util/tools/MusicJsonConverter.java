/*
 * Static Gson helpers that share one Gson instance for converting objects to JSON and back.
 */
package common.util.tools;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public final class MusicJsonConverter {
    private static final Gson GSON = new Gson();

    private MusicJsonConverter() {
    }

    public static String toJson(Object value) {
        return GSON.toJson(value);
    }

    /** Null or empty JSON gives an empty list. */
    public static <T> List<T> stringToList(String json, Class<T> clazz) {
        if (json == null || json.isEmpty()) {
            return new ArrayList<>();
        }
        // getParameterized builds the ArrayList<T> type at runtime, since Class<T> cannot carry
        // the element type; a JSON literal null makes Gson return null, handled on the next line.
        List<T> list = GSON.fromJson(json, TypeToken.getParameterized(ArrayList.class, clazz).getType());
        return list == null ? new ArrayList<>() : list;
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        return GSON.fromJson(json, clazz);
    }
}
