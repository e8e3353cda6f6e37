/*
 * Checks the conversions between driver Documents, the DocumentAttribute tree JsonDocumentReader
 * builds, the text MongoConverter writes in each export mode, and what ProjectionParser reads
 * back. The round-trip tests go Document, tree, text, parsed tree, Document, and compare both the
 * documents and their JSON output. The parser tests cover reading several documents from one
 * string by offset, comments, field lists without braces, hashtag values and error positions.
 */
package app.utils.hex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Date;
import java.util.Set;
import java.util.UUID;

import org.bson.BsonRegularExpression;
import org.bson.BsonTimestamp;
import org.bson.Document;
import org.bson.types.Binary;
import org.bson.types.Decimal128;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.Test;

import com.mongodb.DBRef;

import t3.utils.conversion.ConversionException;
import t3.utils.document.DocumentAttribute;
import t3.utils.export.ExportJsonMode;
import t3.utils.mongo.json.parse.ProjectionParser;

class DocumentConversionTest {

	/**
	 * One value of many BSON kinds, including null, an array mixing a string, a document and a
	 * nested array, an empty sub-document and a byte above 127, so one round trip exercises them
	 * together.
	 */
	private static Document sample() {
		return new Document("_id", new ObjectId("5f1d7f3e2a9b4c0012345678"))
				.append("created", new Date(1_600_000_000_123L))
				.append("price", Decimal128.parse("19.99"))
				.append("blob", new Binary((byte) 0, new byte[] { 1, 2, 3, (byte) 0xff }))
				.append("uuid", UUID.fromString("00112233-4455-6677-8899-aabbccddeeff"))
				.append("count", 42L)
				.append("ratio", 2.0)
				.append("small", 7)
				.append("ts", new BsonTimestamp(1_600_000_000, 3))
				.append("re", new BsonRegularExpression("^a/b", "i"))
				.append("none", null)
				.append("nested", new Document("tags", Arrays.asList("x", new Document("k", 1),
						Arrays.asList(1.5, "y"))).append("empty", new Document()));
	}

	@Test
	void bsonTreeShellJsonRoundTrip() throws ConversionException {
		Document original = sample();
		DocumentAttribute tree = JsonDocumentReader.readDocument(original);
		String json = new MongoConverter().withFormat(ExportJsonMode.JSON_MONGO_SHELL).convert(tree).text;
		Document back = JsonDocumentReader.toDocument(new ProjectionParser().parse(json, false));
		// back is compared with the converted original rather than the original itself; the toJson
		// check then shows both print the same.
		assertEquals(JsonDocumentReader.convert(original), back);
		assertEquals(original.toJson(), back.toJson());
	}

	@Test
	void shellFormKeepsNumberTypes() {
		Document doc = new Document("l", 5L).append("d", 3.0).append("i", 3).append("m", Decimal128.parse("1.50"));
		// With no format set the shell form is one line: longs and ints are wrapped so their type
		// survives, and a whole-number double keeps its .0.
		String line = new MongoConverter().convert(JsonDocumentReader.readDocument(doc));
		assertEquals("{ \"l\" : NumberLong(5), \"d\" : 3.0, \"i\" : NumberInt(3), \"m\" : NumberDecimal(\"1.50\") }", line);
	}

	@Test
	void mongoshFormWritesADbRefsStringIdAsAString() {
		Document doc = new Document("owner", new DBRef("people", "ann"));
		String json = new MongoConverter().withFormat(ExportJsonMode.JSON_MONGOSH).convert(JsonDocumentReader.readDocument(doc)).text;
		// mongosh output uses two-space indents, unquoted keys and single-quoted strings, and a
		// DBRef's string id stays a plain string.
		assertEquals("{\n  owner: {\n    $ref: 'people',\n    $id: 'ann'\n  }\n}", json);
	}

	@Test
	void extendedJsonReadsBackThroughShellParser() throws ConversionException {
		Document original = sample();
		String json = new MongoConverter().withFormat(ExportJsonMode.JSON_MONGOEXPORT_STRICT)
				.convert(JsonDocumentReader.readDocument(original)).text;
		assertEquals(original.toJson(), JsonDocumentReader.toDocument(new ProjectionParser().parse(json, false)).toJson());
	}

	@Test
	void parserReadsDocumentsOneAfterAnotherAndHashtags() throws ConversionException {
		ProjectionParser parser = new ProjectionParser();
		String text = "{ a : '}' } // first\n, { b : #today }";
		// The first item of the returned pair is where reading stopped; the quoted '}' does not
		// end the document, and the trailing comment and comma are skipped, so end is the index of
		// "{ b", where the next call starts.
		int end = parser.parse(text, 0, true).getFirst();
		assertEquals(text.indexOf("{ b"), end);
		var second = parser.parse(text, end, true);
		assertEquals(text.length(), (int) second.getFirst());
		assertEquals("#today", second.getSecond().getChildValue("b"));
		// getParseInfo keeps the hashtags seen by this parser, and the value of b stays the
		// literal text #today.
		assertEquals(Set.of("#today"), parser.getParseInfo());
	}

	@Test
	void parserTakesATrailingCommentAfterTheDocumentAndAfterAFieldListWithoutBraces() throws ConversionException {
		ProjectionParser parser = new ProjectionParser();
		assertEquals(new Document("a", 1), JsonDocumentReader.toDocument(parser.parse("{ a : 1 } // note", false)));
		assertEquals(new Document("a", 1), JsonDocumentReader.toDocument(parser.parse("{ a : 1 } /* note */", false)));
		// The true flag lets a field list without outer braces be read as one document, here with
		// a line comment after its last field.
		assertEquals(new Document("a", 1).append("b", 2),
				JsonDocumentReader.toDocument(parser.parse("a : 1,\n b : 2 // in stock", true)));
	}

	@Test
	void parseErrorTellsLineAndColumn() {
		ConversionException e = assertThrows(ConversionException.class,
				() -> new ProjectionParser().parse("{ a : 1,\n  b : }", false));
		// Line and column count from 1: column 7 of "  b : }" is the closing brace where b's value
		// should be.
		assertEquals(2, e.getLine());
		assertEquals(7, e.getColumn());
	}
}
