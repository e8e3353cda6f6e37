/*
 * Pairs a collection's identity with its scanned fields. getFields hands out the live list, so
 * toggling a field's selection changes this object. copy gives fresh SchemaField objects, so
 * selections made on a copy stay apart. toMap and fromMap round-trip through plain maps, with the
 * connection UUID kept as a string. Equality covers the context and every field, including its
 * selection.
 */
package t3.eldanex.gui.chatGPT.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/** The scanned schema of one collection: its fields, each selected or not for the prompt. */
public final class CollectionPromptData implements FieldTree {

	private final ChatContext context;
	private final List<SchemaField> fields;

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public CollectionPromptData(ChatContext context, List fields) {
		this.context = context;
		// The list is copied, so later changes to the caller's list do not reach this one; null
		// gives an empty list.
		this.fields = fields != null ? new ArrayList<>(fields) : new ArrayList<>();
	}

	public ChatContext getContext() {
		return context;
	}

	public ChatContext getKey() {
		return context;
	}

	@Override
	public List<SchemaField> getFields() {
		return fields;
	}

	/** The names of the fields that are (or are not) selected. */
	public List<String> selectFields(boolean selected) {
		// The result is unmodifiable and keeps field order. For example, fields a (selected) and b
		// (not) give [a] for true and [b] for false.
		return fields.stream().filter(f -> f.isSelected() == selected).map(SchemaField::getFieldName).toList();
	}

	public List<String> getFieldsBySelection(boolean selected) {
		return selectFields(selected);
	}

	CollectionPromptData copy() {
		// Each field is copied, so setVisible on the copy leaves this object's selection
		// unchanged.
		return new CollectionPromptData(context, fields.stream().map(SchemaField::copy).toList());
	}

	Map<String, Object> toMap() {
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("connectionId", context.connectionId() != null ? context.connectionId().toString() : null);
		map.put("connectionName", context.connectionName());
		map.put("database", context.database());
		map.put("collection", context.collection());
		map.put("fields", fields.stream().map(SchemaField::toMap).toList());
		return map;
	}

	static CollectionPromptData fromMap(Map<?, ?> map) {
		Object id = map.get("connectionId");
		// A missing id gives a null connection id. A present id that is not UUID text makes
		// fromString throw IllegalArgumentException, and non-string names fail the casts.
		ChatContext context = new ChatContext(id != null ? UUID.fromString(id.toString()) : null,
				(String) map.get("connectionName"), (String) map.get("database"), (String) map.get("collection"));
		List<SchemaField> fields = new ArrayList<>();
		// A missing or non-list "fields" value yields no fields, and list items that are not maps
		// are skipped.
		if (map.get("fields") instanceof List<?> list) {
			for (Object item : list) {
				if (item instanceof Map<?, ?> field) {
					fields.add(SchemaField.fromMap(field));
				}
			}
		}
		return new CollectionPromptData(context, fields);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof CollectionPromptData other && Objects.equals(context, other.context)
				&& Objects.equals(fields, other.fields);
	}

	@Override
	public int hashCode() {
		return Objects.hash(context, fields);
	}
}
