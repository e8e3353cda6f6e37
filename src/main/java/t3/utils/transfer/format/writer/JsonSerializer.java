/*
 * Turns a document tree into relaxed extended JSON text by converting it to a BSON document and
 * writing it with settings fixed per instance, indented or compact as chosen in create.
 */
package t3.utils.transfer.format.writer;

import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;

import app.utils.hex.JsonDocumentReader;
import t3.utils.document.DocumentAttribute;

/**
 * Writes a document tree as extended JSON (relaxed), which ProjectionParser reads back.
 */
public final class JsonSerializer {

	private final JsonWriterSettings settings;

	private JsonSerializer(boolean indent) {
		settings = JsonWriterSettings.builder().outputMode(JsonMode.RELAXED).indent(indent).build();
	}

	public static JsonSerializer create(boolean indent) {
		return new JsonSerializer(indent);
	}

	public String serialize(DocumentAttribute document) {
		return JsonDocumentReader.toDocument(document).toJson(settings);
	}
}
