/*
 * Accumulates documents as JSON text in the configured flavour and counts them; getText gives the
 * text gathered so far.
 */
package t3.utils.conversion.transfer.sink.format;

import org.bson.Document;

import app.utils.hex.JsonDocumentReader;
import app.utils.hex.MongoConverter;
import t3.utils.conversion.transfer.JsonFormatOptions;

/**
 * Writes documents as JSON text, one after the other (or as one array).
 */
public class JsonSinkFormat {

	private final JsonFormatOptions options;
	private final MongoConverter converter = new MongoConverter();
	private final StringBuilder text = new StringBuilder();
	private int count;

	public JsonSinkFormat(JsonFormatOptions options) {
		this.options = options;
	}

	public void write(Document document) {
		String json = converter.withFormat(options.getMode()).convert(JsonDocumentReader.readDocument(document)).text;
		// The separator goes before every document but the first: with asArray, documents a and b
		// give "[\n" + a + ",\n" + b + "\n]", otherwise a and b on separate lines.
		if (count > 0) {
			text.append(options.isAsArray() ? ",\n" : "\n");
		}
		text.append(json);
		count++;
	}

	public String getText() {
		return options.isAsArray() ? "[\n" + text + "\n]" : text.toString();
	}

	public int getCount() {
		return count;
	}
}
