package eldanex.compare.diff;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.util.Pair;
import org.bson.Document;

import com.mongodb.MongoWriteException;
import com.mongodb.ErrorCategory;
import com.mongodb.client.MongoCollection;

import t3.utils.sync.Side;
import t3.utils.sync.SyncChanges;

/**
 * Writes the differences of a comparison to one side: matched documents take the other side's
 * content (keeping their own _id), documents missing there are inserted, and documents only on the
 * written side are removed. Fields can also be copied one at a time.
 */
public final class CollectionSync {

	private final MongoCollection<Document> source;
	private final MongoCollection<Document> target;

	public CollectionSync(MongoCollection<Document> source, MongoCollection<Document> target) {
		this.source = source;
		this.target = target;
	}

	private MongoCollection<Document> written(Side to) {
		return to == Side.TARGET ? target : source;
	}

	private MongoCollection<Document> read(Side to) {
		return to == Side.TARGET ? source : target;
	}

	/**
	 * Replaces each matched document on the written side with the content of its counterpart.
	 *
	 * @param pairs source and target _id of each pair
	 * @return the number of documents replaced
	 */
	public long syncDocuments(List<Pair<Object, Object>> pairs, Side to) {
		long count = 0;
		for (Pair<Object, Object> pair : pairs) {
			// Pairs hold the source _id first and the target _id second; they are swapped when
			// writing the source.
			final Object fromId = to == Side.TARGET ? pair.getFirst() : pair.getSecond();
			final Object toId = to == Side.TARGET ? pair.getSecond() : pair.getFirst();
			final Document from = read(to).find(new Document("_id", fromId)).first();
			// A counterpart deleted since the comparison is skipped and not counted.
			if (from == null) {
				continue;
			}
			// Keeps the written document's own _id: pairs matched on other fields can have
			// different ids.
			final Document replacement = new Document(from);
			replacement.put("_id", toId);
			// Counts modified documents only, so a replacement equal to the stored document adds
			// 0.
			count += written(to).replaceOne(new Document("_id", toId), replacement).getModifiedCount();
		}
		return count;
	}

	/**
	 * Copies documents that exist only on the other side to the written side. A document whose _id
	 * is taken there (matched on other fields) is not copied and counts as a conflict.
	 */
	public SyncChanges insertDocuments(List<Object> ids, Side to) {
		int inserted = 0;
		int conflicts = 0;
		for (Object id : ids) {
			final Document from = read(to).find(new Document("_id", id)).first();
			if (from == null) {
				continue;
			}
			try {
				// The document is inserted with its own _id from the other side.
				written(to).insertOne(from);
				inserted++;
			} catch (MongoWriteException e) {
				// Only duplicate keys count as conflicts; any other write error propagates and
				// stops the loop.
				if (e.getError().getCategory() != ErrorCategory.DUPLICATE_KEY) {
					throw e;
				}
				conflicts++;
			}
		}
		return new SyncChanges(inserted, 0, conflicts);
	}

	/** Removes documents of the written side; returns how many were removed. */
	public long removeDocuments(List<Object> ids, Side from) {
		// An empty list returns 0 without a call to the server.
		if (ids.isEmpty()) {
			return 0;
		}
		// All ids are removed in one $in delete; ids not found are simply not counted.
		return written(from).deleteMany(new Document("_id", new Document("$in", new ArrayList<>(ids))))
				.getDeletedCount();
	}

	/**
	 * Sets a field of a document on the written side to the value it has in the other side's
	 * document, or removes it when that document lacks it.
	 */
	public boolean copyField(Object sourceId, Object targetId, String path, Side to) {
		final Object fromId = to == Side.TARGET ? sourceId : targetId;
		final Object toId = to == Side.TARGET ? targetId : sourceId;
		final Document from = read(to).find(new Document("_id", fromId)).first();
		if (from == null) {
			return false;
		}
		final Object value = CollectionComparer.valueAt(from, path);
		// valueAt gives null both for a missing field and an explicit null; hasPath tells them
		// apart, so null is $set and a missing field is $unset.
		final boolean present = value != null || hasPath(from, path);
		final Document update = present ? new Document("$set", new Document(path, value))
				: new Document("$unset", new Document(path, ""));
		// Uses the matched count, so setting an unchanged value still returns true; false only
		// when the written document is gone.
		return written(to).updateOne(new Document("_id", toId), update).getMatchedCount() > 0;
	}

	private static boolean hasPath(Document document, String path) {
		final int dot = path.lastIndexOf('.');
		// For "a.b" this checks key "b" in the document at "a"; a parent that is a list or scalar
		// gives false.
		final Object parent = dot < 0 ? document : CollectionComparer.valueAt(document, path.substring(0, dot));
		return parent instanceof Document d && d.containsKey(path.substring(dot + 1));
	}
}
