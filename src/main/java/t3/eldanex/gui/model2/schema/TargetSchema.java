package t3.eldanex.gui.model2.schema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import t3.eldanex.gui.model2.CollectionOnConnection;
import t3.utils.document.DocumentAttribute;
import t3.utils.document.DocumentNode;
import t3.utils.document.FieldType;

/**
 * The documents one reschema target collection gets: its fields, each taken from the source
 * document or new, in the order they are written.
 */
public class TargetSchema {

	protected final CollectionOnConnection action;
	protected final List<FieldChange> fields = new ArrayList<>();

	public TargetSchema(CollectionOnConnection action) {
		this.action = action;
	}

	/** A target that copies every top-level field of the source schema as it is (_id unchangeable). */
	public static TargetSchema mirror(CollectionOnConnection action, DocumentAttribute sourceSchema) {
		TargetSchema schema = new TargetSchema(action);
		// A null source schema gives a target with no fields.
		if (sourceSchema != null) {
			for (DocumentNode field : sourceSchema.getChildren()) {
				String name = field.getName();
				// Each field is read from the source field of the same name with its type
				// unchanged. Only _id is read-only.
				schema.fields.add(new FieldChange(action, name, name, FieldType.UNKNOWN, "_id".equals(name)));
			}
		}
		return schema;
	}

	public CollectionOnConnection getAction() {
		return action;
	}

	/**
	 * This is the live list, so callers that change it change the schema.
	 */
	public List<FieldChange> getFields() {
		return fields;
	}

	public void addField(FieldChange field) {
		fields.add(field);
	}

	public void removeField(FieldChange field) {
		fields.remove(field);
	}

	/** Names of the fields the target documents have. */
	public List<String> getFieldNames() {
		// The list is unmodifiable and is a snapshot of the current field order.
		return fields.stream().map(FieldChange::getFieldName).toList();
	}

	/** The steps that build the target's documents, in order. */
	public List getTransformations() {
		// Returns a copy, so adding or removing fields later does not change a list already handed
		// out.
		return new ArrayList<>(fields);
	}

	public Map toMap() {
		Map map = new HashMap();
		List list = new ArrayList();
		for (FieldChange field : fields) {
			list.add(field.toMap());
		}
		// The action is not stored here. fromMap takes it separately, and each field stores its
		// own target.
		map.put("fields", list);
		return map;
	}

	public static TargetSchema fromMap(CollectionOnConnection action, Map map) {
		return readFields(new TargetSchema(action), map);
	}

	static <T extends TargetSchema> T readFields(T schema, Map map) {
		// A map without "fields" throws. Each field keeps the target it was stored with, which may
		// differ from the action passed in.
		for (Map field : (List<Map>) map.get("fields")) {
			schema.fields.add(FieldChange.fromMap(field));
		}
		return schema;
	}

	@Override
	public String toString() {
		return action.getLabel();
	}
}
