/*
 * A field starts selected. setVisible flips that flag, and copy, toMap and fromMap all carry it
 * along. equals and hashCode include the flag, so calling setVisible changes a field's hash.
 */
package t3.eldanex.gui.chatGPT.model;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/** A field found in sampled documents: its dotted path, its type, and whether it goes into the prompt. */
public final class SchemaField {

	private final String fieldName;
	private final String type;
	private boolean selected = true;

	public SchemaField(String fieldName, String type) {
		this.fieldName = fieldName;
		this.type = type;
	}

	public String getFieldName() {
		return fieldName;
	}

	public String getType() {
		return type;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setVisible(boolean visible) {
		this.selected = visible;
	}

	SchemaField copy() {
		SchemaField copy = new SchemaField(fieldName, type);
		copy.selected = selected;
		return copy;
	}

	Map<String, Object> toMap() {
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("name", fieldName);
		map.put("type", type);
		map.put("selected", selected);
		return map;
	}

	static SchemaField fromMap(Map<?, ?> map) {
		// String.valueOf turns a missing name or type into the text "null", not a null reference.
		SchemaField field = new SchemaField(String.valueOf(map.get("name")), String.valueOf(map.get("type")));
		// Only an explicit false deselects. A missing or non-Boolean value keeps the field
		// selected, as the constructor does.
		field.selected = !Boolean.FALSE.equals(map.get("selected"));
		return field;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof SchemaField other && selected == other.selected && Objects.equals(fieldName, other.fieldName)
				&& Objects.equals(type, other.type);
	}

	@Override
	public int hashCode() {
		return Objects.hash(fieldName, type, selected);
	}
}
