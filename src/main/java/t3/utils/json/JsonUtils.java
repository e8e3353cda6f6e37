/*
 * Turns Gson trees into plain Java values, recursively: objects into Documents, arrays into lists,
 * and primitives into Boolean, Integer, Long, Double or String. A single shared Gson also maps
 * JSON text onto a class.
 */
package t3.utils.json;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bson.Document;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/**
 * Converts Gson trees to plain values.
 */
public final class JsonUtils {

    private static final Gson GSON = new Gson();

    private JsonUtils() {
    }

    /** Reads JSON text into an object of the type (Gson field mapping). */
    public static <T> T fromJson(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }

    /**
     * Objects become documents, arrays lists, numbers Integer, Long or Double (the smallest that
     * holds them), JSON null becomes null.
     */
    public static Object toPlain(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (element.isJsonObject()) {
            Document document = new Document();
            // Keys keep the order Gson gives them, since Document keeps insertion order.
            for (Map.Entry<String, JsonElement> e : ((JsonObject) element).entrySet()) {
                document.put(e.getKey(), toPlain(e.getValue()));
            }
            return document;
        }
        if (element.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            for (JsonElement e : (JsonArray) element) {
                list.add(toPlain(e));
            }
            return list;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            java.math.BigDecimal number = primitive.getAsBigDecimal();
            // Whole numbers only: 3.00 strips to 3 (scale 0) and stays integral; 2.50 strips to
            // 2.5 (scale 1) and becomes a Double.
            if (number.scale() <= 0 || number.stripTrailingZeros().scale() <= 0) {
                try {
                    long l = number.longValueExact();
                    // The int cast keeps the value when it fits: 5 gives Integer 5, while
                    // 3000000000 gives a Long.
                    return l == (int) l ? (Object) (int) l : (Object) l;
                } catch (ArithmeticException e) {
                    // Past the long range (1e20, for example) longValueExact throws, and the value
                    // falls back to a Double.
                    return number.doubleValue();
                }
            }
            return number.doubleValue();
        }
        return primitive.getAsString();
    }
}
