/*
 * Turns clipboard JSON text into a transfer that writes each document into a collection. The
 * source parses the text on its first hasNext, inside the running transfer, so a parse error
 * becomes the transfer's error rather than failing create. The sink inserts each document and,
 * following the _id policy, replaces by _id, inserts under a new ObjectId on a clash, or lets the
 * failure stand. It counts each outcome for the summary.
 */
package t3.utils.conversion.transfer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.math3.util.Pair;
import org.bson.Document;
import org.bson.types.ObjectId;

import com.mongodb.ErrorCategory;
import com.mongodb.MongoWriteException;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.ReplaceOptions;

import app.utils.connman.MongoServerConnection;
import app.utils.hex.JsonDocumentReader;
import t3.utils.conversion.ConversionException;
import t3.utils.conversion.transfer.task.TransferTask;
import t3.utils.document.DocumentAttribute;
import t3.utils.export.ExportIdPolicy;
import t3.utils.mongo.json.parse.ProjectionParser;

/**
 * Builds the transfer that inserts the documents JSON text on the clipboard holds (one document,
 * several after one another, or an array) into a collection.
 */
public final class ClipboardImports {

	private ClipboardImports() {
	}

	public static TransferTask create(ClipboardContent content, MongoServerConnection connection, String database,
			String collection, ExportIdPolicy policy) {
		return new TransferTask("Import from clipboard", new DocumentSource() {
			private Iterator<Document> documents;

			@Override
			public boolean hasNext() {
				// Parsed once; next assumes hasNext came first, as TransferTask's loop ensures.
				if (documents == null) {
					documents = parse(content.getText()).iterator();
				}
				return documents.hasNext();
			}

			@Override
			public Document next() {
				return documents.next();
			}
		}, new CollectionSink(connection.getDatabase(database).getCollection(collection), policy));
	}

	/** The documents of the text; an unparsable text gives the parse error when the transfer runs. */
	static List<Document> parse(String text) {
		List<Document> documents = new ArrayList<>();
		ProjectionParser parser = new ProjectionParser();
		try {
			// An array gives one document per non-null element; otherwise documents are read back
			// to back.
			if (parser.isArray(text)) {
				for (DocumentAttribute document : parser.parseAll(text, true)) {
					if (document != null) {
						documents.add(JsonDocumentReader.toDocument(document));
					}
				}
			} else {
				for (int position = 0; position < text.length();) {
					Pair<Integer, DocumentAttribute> next = parser.parse(text, position, true);
					documents.add(JsonDocumentReader.toDocument(next.getSecond()));
					// Reading resumes at the offset returned with each document; the loop stops
					// once that offset reaches the end of the text.
					position = next.getFirst();
				}
			}
		} catch (ConversionException e) {
			throw new IllegalArgumentException("Clipboard doesn't contain valid JSON: " + e.getMessage(), e);
		}
		return documents;
	}

	/** Inserts documents; an _id that exists already is handled as the policy says. */
	static final class CollectionSink implements DocumentSink {
		private final MongoCollection<Document> collection;
		private final ExportIdPolicy policy;
		private int inserted;
		private int replaced;
		private int renamed;

		CollectionSink(MongoCollection<Document> collection, ExportIdPolicy policy) {
			this.collection = collection;
			this.policy = policy;
		}

		@Override
		public void write(Document document) {
			// An upsert replaces the document with this _id or inserts it when none exists; both
			// count as replaced.
			if (policy == ExportIdPolicy.OVERWRITE_EXISTING && document.containsKey("_id")) {
				collection.replaceOne(new Document("_id", document.get("_id")), document, new ReplaceOptions().upsert(true));
				replaced++;
				return;
			}
			try {
				collection.insertOne(document);
				inserted++;
			} catch (MongoWriteException e) {
				// Any other write error, or a clash under another policy, propagates and ends the
				// transfer.
				if (e.getError().getCategory() != ErrorCategory.DUPLICATE_KEY
						|| policy != ExportIdPolicy.INSERT_WITH_NEW_ID_ON_CLASH) {
					throw e;
				}
				document.put("_id", new ObjectId());
				collection.insertOne(document);
				renamed++;
			}
		}

		@Override
		public String summary() {
			// Renamed documents were inserted too: 3 inserted and 1 renamed give "4 document(s)
			// imported, 1 with a new _id."
			String text = (inserted + renamed) + " document(s) imported";
			if (renamed > 0) {
				text += ", " + renamed + " with a new _id";
			}
			if (replaced > 0) {
				text += ", " + replaced + " replaced";
			}
			return text + ".";
		}
	}
}
