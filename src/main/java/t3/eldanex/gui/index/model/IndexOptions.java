/*
 * Holds one index definition as mutable state: the keys as JSON text, a name, three flags and
 * nullable options where null means "not set". fromIndexDocument fills it from a listIndexes
 * document, the setters take the dialog's edits, and toIndexOptions turns it into the driver's
 * IndexOptions. That conversion passes on only the options that are set, and it does not use
 * keysJson. copy gives an instance whose scalar fields and collation map can be changed without
 * touching the original.
 */
package t3.eldanex.gui.index.model;

import org.bson.Document;

import com.mongodb.client.model.Collation;

import app.utils.DocumentUtils;
import app.utils.InvalidCollationStrengthException;
import app.utils.hex.JsonDocumentReader;
import t3.utils.document.MessageNode;

/**
 * The definition of an index as the index dialog edits it: its keys (as JSON), its name and its
 * options (unique, sparse, hidden, TTL, partial filter, collation, and the geo options).
 */
public class IndexOptions {

	/**
	 * Starts as "{}" so an instance always has parseable key text; fromIndexDocument falls back to
	 * the same value when the document has no "key".
	 */
	private String keysJson = "{}";
	private String name;
	private boolean unique;
	private boolean sparse;
	private boolean hidden;
	/**
	 * Every boxed field below uses null for "absent", and toIndexOptions skips nulls, so setting
	 * one to null drops that option.
	 */
	private Long expireAfterSeconds;
	private MessageNode partialFilter;
	private Document collation;
	private Double lowerBound;
	private Double upperBound;
	private Integer bitPrecision;
	private Integer sphereVersion;
	private Double bucketSize;

	public IndexOptions() {
	}

	/** The definition of an existing index, from its listIndexes document. */
	public static IndexOptions fromIndexDocument(Document index) {
		IndexOptions options = new IndexOptions();
		Document keys = index.get("key", Document.class);
		options.keysJson = keys == null ? "{}" : keys.toJson();
		options.name = index.getString("name");
		// Boolean.TRUE.equals turns both a missing field (getBoolean gives null) and false into
		// false; {"unique": true} gives true, no "unique" gives false.
		options.unique = Boolean.TRUE.equals(index.getBoolean("unique"));
		options.sparse = Boolean.TRUE.equals(index.getBoolean("sparse"));
		options.hidden = Boolean.TRUE.equals(index.getBoolean("hidden"));
		// Matching any Number accepts whichever numeric type the server stored, e.g. an Integer
		// 3600 becomes 3600L; a missing or non-numeric value leaves the TTL null.
		if (index.get("expireAfterSeconds") instanceof Number ttl) {
			options.expireAfterSeconds = ttl.longValue();
		}
		if (index.get("partialFilterExpression") instanceof Document filter) {
			// The filter document becomes a node named "partialFilterExpression", the same form
			// PartialFilterPanel builds from typed text.
			options.partialFilter = (MessageNode) JsonDocumentReader.toNode("partialFilterExpression", filter);
		}
		// Stays null when the index has no collation.
		options.collation = index.get("collation", Document.class);
		options.lowerBound = number(index.get("min"));
		options.upperBound = number(index.get("max"));
		// intValue truncates, so a stored 26.0 becomes 26.
		options.bitPrecision = index.get("bits") instanceof Number bits ? bits.intValue() : null;
		options.sphereVersion = index.get("2dsphereIndexVersion") instanceof Number version ? version.intValue() : null;
		options.bucketSize = number(index.get("bucketSize"));
		return options;
	}

	/**
	 * Widens any numeric type to double, e.g. an Integer -180 becomes -180.0; a missing or
	 * non-numeric value gives null.
	 */
	private static Double number(Object value) {
		return value instanceof Number number ? number.doubleValue() : null;
	}

	/** The options to create the index with, the driver's form. */
	public com.mongodb.client.model.IndexOptions toIndexOptions() throws InvalidCollationStrengthException {
		com.mongodb.client.model.IndexOptions options = new com.mongodb.client.model.IndexOptions();
		// A null or blank name leaves the driver's name unset.
		if (name != null && !name.isBlank()) {
			options.name(name);
		}
		// The flags are set only when true, so false leaves the driver's value unset instead of
		// sending an explicit false.
		if (unique) {
			options.unique(true);
		}
		if (sparse) {
			options.sparse(true);
		}
		if (hidden) {
			options.hidden(true);
		}
		if (expireAfterSeconds != null) {
			// The value is in seconds, e.g. 3600 expires documents one hour after their indexed
			// date.
			options.expireAfter(expireAfterSeconds, java.util.concurrent.TimeUnit.SECONDS);
		}
		if (partialFilter != null) {
			// Turns the node back into a Document, reversing the conversion in fromIndexDocument.
			options.partialFilterExpression(JsonDocumentReader.toDocument(partialFilter));
		}
		// An empty collation document counts as none. toCollation can throw
		// InvalidCollationStrengthException, which leaves this method without returning options.
		if (collation != null && !collation.isEmpty()) {
			Collation value = DocumentUtils.toCollation(collation);
			options.collation(value);
		}
		if (lowerBound != null) {
			options.min(lowerBound);
		}
		if (upperBound != null) {
			options.max(upperBound);
		}
		if (bitPrecision != null) {
			options.bits(bitPrecision);
		}
		if (sphereVersion != null) {
			options.sphereVersion(sphereVersion);
		}
		// The bucket size of a geoHaystack index has no place in the driver's options (geoHaystack
		// indexes were removed in MongoDB 5.0), so it is not sent.
		return options;
	}

	/**
	 * The collation gets a new Document holding the same entries, so putting keys in one copy does
	 * not change the other. The partial filter node is the same object in both, so only replacing
	 * it with setPartialFilter is independent.
	 */
	public IndexOptions copy() {
		IndexOptions copy = new IndexOptions();
		copy.keysJson = keysJson;
		copy.name = name;
		copy.unique = unique;
		copy.sparse = sparse;
		copy.hidden = hidden;
		copy.expireAfterSeconds = expireAfterSeconds;
		copy.partialFilter = partialFilter;
		copy.collation = collation == null ? null : new Document(collation);
		copy.lowerBound = lowerBound;
		copy.upperBound = upperBound;
		copy.bitPrecision = bitPrecision;
		copy.sphereVersion = sphereVersion;
		copy.bucketSize = bucketSize;
		return copy;
	}

	public String getKeysJson() {
		return keysJson;
	}

	public void setKeysJson(String keysJson) {
		this.keysJson = keysJson;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isUnique() {
		return unique;
	}

	public void setUnique(boolean unique) {
		this.unique = unique;
	}

	public boolean isSparse() {
		return sparse;
	}

	public void setSparse(boolean sparse) {
		this.sparse = sparse;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public Long getExpireAfterSeconds() {
		return expireAfterSeconds;
	}

	public void setExpireAfterSeconds(Long expireAfterSeconds) {
		this.expireAfterSeconds = expireAfterSeconds;
	}

	public MessageNode getPartialFilter() {
		return partialFilter;
	}

	public void setPartialFilter(MessageNode partialFilter) {
		this.partialFilter = partialFilter;
	}

	public Document getCollation() {
		return collation;
	}

	/**
	 * Stored as given, without a copy; null or an empty document means no collation.
	 */
	public void setCollation(Document collation) {
		this.collation = collation;
	}

	public Double getLowerBound() {
		return lowerBound;
	}

	public void setLowerBound(Double lowerBound) {
		this.lowerBound = lowerBound;
	}

	public Double getUpperBound() {
		return upperBound;
	}

	public void setUpperBound(Double upperBound) {
		this.upperBound = upperBound;
	}

	public Integer getBitPrecision() {
		return bitPrecision;
	}

	public void setBitPrecision(Integer bitPrecision) {
		this.bitPrecision = bitPrecision;
	}

	public Integer getSphereVersion() {
		return sphereVersion;
	}

	public void setSphereVersion(Integer sphereVersion) {
		this.sphereVersion = sphereVersion;
	}

	public Double getBucketSize() {
		return bucketSize;
	}

	public void setBucketSize(Double bucketSize) {
		this.bucketSize = bucketSize;
	}
}
