package t3.utils.conversion;

import org.bson.Document;

import app.utils.hex.JsonDocumentReader;
import t3.utils.mongo.json.parse.ProjectionParser;

/**
 * Reads the parts of a find query that the user writes as shell JSON text (filter, projection and
 * sort) into documents. Blank text is an empty document; text that cannot be read fails with the
 * position of the error.
 */
public final class QueryConverter {

	private QueryConverter() {
	}

	public static Document parseQuery(String text) throws ConversionException {
		return parse(text);
	}

	public static Document parseProjection(String text) throws ConversionException {
		return parse(text);
	}

	public static Document parseSort(String text) throws ConversionException {
		return parse(text);
	}

	/**
	 * Filter, projection and sort all go through this one reading, so a change here changes all
	 * three. Unreadable text surfaces as a ConversionException.
	 */
	private static Document parse(String text) throws ConversionException {
		return JsonDocumentReader.toDocument(new ProjectionParser().parse(text, true));
	}
}
