/*
 * Writes values as indented JSON by recursion, with the level giving the indent: maps and lists
 * open a line per entry at level + 1 and close at their own level. Strings are escaped by hand.
 * Any other value (Double, ObjectId, dates) is handed to the BSON encoder in relaxed mode. The
 * single instance holds no state, so it can be shared.
 */
package t3.utils.json.text.writer;

import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;

/**
 * Writes documents, lists and plain values as indented JSON text, two spaces a level; BSON types
 * without a JSON form (ObjectId, dates, decimals, ...) in relaxed extended JSON.
 */
public final class JsonTextWriter {

	private static final JsonTextWriter INSTANCE = new JsonTextWriter();

	private static final JsonWriterSettings RELAXED = JsonWriterSettings.builder().outputMode(JsonMode.RELAXED).build();

	private static final String INDENT = "  ";

	private JsonTextWriter() {
	}

	public static JsonTextWriter getInstance() {
		return INSTANCE;
	}

	public String write(Object value) {
		StringBuilder text = new StringBuilder();
		write(text, value, 0);
		return text.toString();
	}

	private void write(StringBuilder text, Object value, int level) {
		if (value instanceof Map) {
			Map<?, ?> map = (Map<?, ?>) value;
			// Empty containers stay on one line, with no inner newline.
			if (map.isEmpty()) {
				text.append("{}");
				return;
			}
			text.append("{\n");
			int i = 0;
			for (Map.Entry<?, ?> entry : map.entrySet()) {
				text.append(INDENT.repeat(level + 1));
				string(text, String.valueOf(entry.getKey()));
				text.append(": ");
				write(text, entry.getValue(), level + 1);
				// A map has no index, so a counter puts a comma after every entry but the last.
				text.append(++i < map.size() ? ",\n" : "\n");
			}
			text.append(INDENT.repeat(level)).append('}');
		} else if (value instanceof List) {
			List<?> list = (List<?>) value;
			if (list.isEmpty()) {
				text.append("[]");
				return;
			}
			text.append("[\n");
			for (int i = 0; i < list.size(); i++) {
				text.append(INDENT.repeat(level + 1));
				write(text, list.get(i), level + 1);
				text.append(i + 1 < list.size() ? ",\n" : "\n");
			}
			text.append(INDENT.repeat(level)).append(']');
		} else if (value == null || value instanceof Boolean || value instanceof Integer || value instanceof Long) {
			// toString gives valid JSON here: null, true, 42. Doubles do not come here; they take
			// the encoder path so relaxed mode decides their form.
			text.append(value);
		} else if (value instanceof String) {
			string(text, (String) value);
		} else {
			// {"v": <value>} in relaxed extended JSON, without the wrapper
			String json = new Document("v", value).toJson(RELAXED);
			// The first colon is the one after the key "v", and the last brace closes the wrapper,
			// so {"v": 1.5} leaves 1.5.
			text.append(json.substring(json.indexOf(':') + 1, json.lastIndexOf('}')).trim());
		}
	}

	private static void string(StringBuilder text, String value) {
		text.append('"');
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '"' -> text.append("\\\"");
			case '\\' -> text.append("\\\\");
			case '\n' -> text.append("\\n");
			case '\r' -> text.append("\\r");
			case '\t' -> text.append("\\t");
			case '\b' -> text.append("\\b");
			case '\f' -> text.append("\\f");
			default -> {
				if (c < 0x20) {
					text.append(String.format("\\u%04x", (int) c));
				} else {
					text.append(c);
				}
			}
			}
		}
		text.append('"');
	}
}
