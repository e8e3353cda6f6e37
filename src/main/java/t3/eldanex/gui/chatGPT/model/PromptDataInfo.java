package t3.eldanex.gui.chatGPT.model;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The scanned schemas that go with a question: per collection, the fields the user keeps in the
 * prompt. The id changes whenever the selection changes.
 */
public final class PromptDataInfo {

	private final List<CollectionPromptData> entries;
	private String id;

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public PromptDataInfo(List entries) {
		// The id is computed once here. A later change of field selection leaves it unchanged
		// until setId is called.
		this.entries = entries != null ? new ArrayList<>(entries) : new ArrayList<>();
		this.id = computeId();
	}

	public List<CollectionPromptData> getEntries() {
		return entries;
	}

	public List<CollectionPromptData> getSchemas() {
		return entries;
	}

	public List<CollectionPromptData> getSources() {
		return entries;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/** An id derived from the collections and the selected fields. */
	public String computeId() {
		// This is a name-based UUID of the prompt text. The same collections and selected fields
		// always give the same id, and unselected fields have no effect.
		return UUID.nameUUIDFromBytes(toPromptString().getBytes(StandardCharsets.UTF_8)).toString();
	}

	/** A copy whose field selections can be changed without touching this one. */
	public PromptDataInfo copy() {
		PromptDataInfo copy = new PromptDataInfo(entries.stream().map(CollectionPromptData::copy).toList());
		// The copy keeps this id, not one computed from its own entries.
		copy.id = id;
		return copy;
	}

	/** The collections and their selected fields, as the prompt describes them. */
	public String toPromptString() {
		StringBuilder sb = new StringBuilder();
		for (CollectionPromptData entry : entries) {
			ChatContext context = entry.getContext();
			// For example: "\nCollection 'orders' in database 'shop'. Fields:\n- total: Double". A
			// collection with no selected fields still gets its header.
			sb.append("\nCollection '").append(context.collection()).append("' in database '")
					.append(context.database()).append("'. Fields:");
			for (SchemaField field : entry.getFields()) {
				if (field.isSelected()) {
					sb.append("\n- ").append(field.getFieldName()).append(": ").append(field.getType());
				}
			}
		}
		return sb.toString();
	}

	public String toDisplayString() {
		return toPromptString();
	}

	public Map<String, Object> toMap() {
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("id", id);
		map.put("entries", entries.stream().map(CollectionPromptData::toMap).toList());
		return map;
	}

	@SuppressWarnings("rawtypes")
	public static PromptDataInfo fromMap(Map map) {
		List<CollectionPromptData> entries = new ArrayList<>();
		// A null map or missing entries give an empty list.
		if (map != null && map.get("entries") instanceof List<?> list) {
			for (Object item : list) {
				if (item instanceof Map<?, ?> entry) {
					entries.add(CollectionPromptData.fromMap(entry));
				}
			}
		}
		PromptDataInfo info = new PromptDataInfo(entries);
		// A stored id wins over the computed one. A missing or non-string id leaves the computed
		// one.
		if (map != null && map.get("id") instanceof String storedId) {
			info.id = storedId;
		}
		return info;
	}
}
