/*
 * fromIndexDocument takes a listIndexes document together with the size and usage looked up
 * separately. It copies the definition into IndexOptions, makes each entry of "key" a KeyField
 * that points back to the item, and derives the type label. Equality and hashing use only the
 * name, so two items with the same name are equal whatever their keys or statistics.
 */
package t3.eldanex.gui.index.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.bson.Document;

/**
 * One index of a collection as the index manager lists it: name, kind, key fields, size, usage
 * and the definition ({@link #getSpec()}).
 */
public class IndexItem {

	/** One key field of an index, shown as a row below it. */
	public static final class KeyField {
		private final IndexItem owner;
		private final String field;
		/**
		 * The raw value from the key document: a number for ordered keys, a string for special
		 * kinds.
		 */
		private final Object direction;

		KeyField(IndexItem owner, String field, Object direction) {
			this.owner = owner;
			this.field = field;
			this.direction = direction;
		}

		public IndexItem getOwner() {
			return owner;
		}

		public String getField() {
			return field;
		}

		public Object getDirection() {
			return direction;
		}

		/** "Ascending", "Descending", or the key's kind ("text", "2dsphere", ...). */
		public String getKindText() {
			if (direction instanceof Number number) {
				// Any negative number, such as -1 or -1.0, is descending; 0 and positive numbers
				// are ascending.
				return number.doubleValue() < 0 ? "Descending" : "Ascending";
			}
			// A value that is not a number is shown as it is; a null value becomes "null".
			return String.valueOf(direction);
		}
	}

	private IndexOptions spec = new IndexOptions();
	private String type = "Regular";
	/**
	 * Defaults for an item made with the no-argument constructor: the size reads as 0 and the
	 * usage stays null.
	 */
	private Number size = 0;
	private Long usage;
	private Date usageSince;
	private final List<KeyField> keys = new ArrayList<>();

	public IndexItem() {
	}

	/** An index from its listIndexes document, with its size (bytes) and usage count when known. */
	public static IndexItem fromIndexDocument(Document index, Number size, Long usage, Date usageSince) {
		IndexItem item = new IndexItem();
		item.spec = IndexOptions.fromIndexDocument(index);
		item.size = size == null ? 0 : size;
		item.usage = usage;
		item.usageSince = usageSince;
		Document keys = index.get("key", Document.class);
		if (keys != null) {
			// Document keeps insertion order, so the key fields follow the index's field order.
			for (Map.Entry<String, Object> key : keys.entrySet()) {
				item.keys.add(new KeyField(item, key.getKey(), key.getValue()));
			}
		}
		// Clustered wins over any key kind; getBoolean gives null when the field is absent, and
		// Boolean.TRUE.equals treats that as false.
		item.type = Boolean.TRUE.equals(index.getBoolean("clustered")) ? "Clustered" : kindOf(keys);
		return item;
	}

	private static String kindOf(Document keys) {
		if (keys == null) {
			return "Regular";
		}
		// The first string-valued key decides: {a: 1, b: "text"} gives Text, and an unknown string
		// such as "columnstore" is shown unchanged.
		for (Object value : keys.values()) {
			if (value instanceof String kind) {
				return switch (kind) {
				case "text" -> "Text";
				case "2d" -> "2D";
				case "2dsphere" -> "2D sphere";
				case "geoHaystack" -> "Geo haystack";
				case "hashed" -> "Hashed";
				default -> kind;
				};
			}
		}
		// Reached only when no value is a string; a field containing $**, such as "$**" or
		// "a.$**", marks a wildcard index.
		for (String field : keys.keySet()) {
			if (field.contains("$**")) {
				return "Wildcard";
			}
		}
		return "Regular";
	}

	public String getName() {
		return spec.getName();
	}

	public IndexOptions getSpec() {
		return spec;
	}

	public void setSpec(IndexOptions spec) {
		this.spec = spec;
	}

	public String getType() {
		return type;
	}

	public Number getSize() {
		return size;
	}

	public Long getUsage() {
		return usage;
	}

	public Date getUsageSince() {
		return usageSince;
	}

	public List<KeyField> getKeys() {
		// Returns the item's own list, so a caller that changes it changes this item's keys.
		return keys;
	}

	/** The options shown in the Properties column ("unique, sparse, TTL 3600s, partial, hidden"). */
	public String getProperties() {
		List<String> properties = new ArrayList<>();
		if (spec.isUnique()) {
			properties.add("unique");
		}
		if (spec.isSparse()) {
			properties.add("sparse");
		}
		if (spec.getExpireAfterSeconds() != null) {
			properties.add("TTL " + spec.getExpireAfterSeconds() + "s");
		}
		if (spec.getPartialFilter() != null) {
			properties.add("partial");
		}
		if (spec.getCollation() != null) {
			properties.add("collation");
		}
		if (spec.isHidden()) {
			properties.add("hidden");
		}
		// The parts follow the fixed order above; with no option set the result is the empty
		// string.
		return String.join(", ", properties);
	}

	@Override
	public boolean equals(Object o) {
		// Two items whose names are both null are also equal.
		return o instanceof IndexItem other && java.util.Objects.equals(getName(), other.getName());
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hashCode(getName());
	}

	@Override
	public String toString() {
		return getName();
	}
}
