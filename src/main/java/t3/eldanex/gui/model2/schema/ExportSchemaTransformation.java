package t3.eldanex.gui.model2.schema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import t3.eldanex.gui.model2.CollectionOnConnection;
import t3.eldanex.gui.model2.transform.Transformation;
import t3.utils.document.DocumentAttribute;
import t3.utils.document.DocumentNode;
import t3.utils.document.FieldType;

/**
 * A target whose documents are made from the elements of an array (or the document) at a root
 * path of the source, one target document per element, with field paths read from the element.
 * While the root is not enabled it works as a plain target on the whole source document.
 */
public class ExportSchemaTransformation extends TargetSchema {
	/**
	 * The "type" tag that toMap writes for an element transformation.
	 */
	public static final String ELEMENTS_TYPE = "elements";

	private final String rootPath;
	/**
	 * Not final: the root can be switched off, and the target then acts as a plain one.
	 */
	private boolean rootEnabled;

	public ExportSchemaTransformation(CollectionOnConnection action, String rootPath, boolean rootEnabled) {
		super(action);
		this.rootPath = rootPath;
		this.rootEnabled = rootEnabled;
	}

	public String getRootPath() {
		return rootPath;
	}

	public boolean isRootEnabled() {
		return rootEnabled;
	}

	public void setRootEnabled(boolean rootEnabled) {
		this.rootEnabled = rootEnabled;
	}

	@Override
	public List getTransformations() {
		// Root disabled: the plain target's transformations on the whole document.
		if (!rootEnabled) {
			return super.getTransformations();
		}
		List list = new ArrayList();
		// Works on a copy of the fields, so later edits to this target do not change a
		// transformation already made.
		list.add(new Elements(action, rootPath, new ArrayList<>(fields)));
		return list;
	}

	public static ExportSchemaTransformation fromMap(CollectionOnConnection action, Map map, String rootPath, boolean rootEnabled) {
		return readFields(new ExportSchemaTransformation(action, rootPath, rootEnabled), map);
	}

	public static Transformation elementsFromMap(Map map) {
		List<FieldChange> fields = new ArrayList<>();
		// Reads the keys toMap writes: "fields", "target" and "rootPath".
		for (Map field : (List<Map>) map.get("fields")) {
			fields.add(FieldChange.fromMap(field));
		}
		return new Elements(CollectionOnConnection.fromMap((Map) map.get("target")), (String) map.get("rootPath"), fields);
	}

	/** Makes one target document of each element at the root path. */
	private static final class Elements extends Transformation {
		private final String rootPath;
		private final List<FieldChange> fields;

		Elements(CollectionOnConnection target, String rootPath, List<FieldChange> fields) {
			super(target);
			this.rootPath = rootPath;
			this.fields = fields;
		}

		@Override
		public Result apply(DocumentAttribute document, DocumentAttribute source, Consumer<String> log) {
			List<DocumentAttribute> documents = new ArrayList<>();
			DocumentNode root = source.resolvePathString(rootPath);
			// A source document without the root path gives no target documents.
			if (root == null) {
				return Result.of(target, documents);
			}
			// A non-array root gives one document, and an empty array gives none.
			List<DocumentNode> elements = root.getType() == FieldType.ARRAY ? root.getChildren() : List.of(root);
			for (DocumentNode element : elements) {
				DocumentAttribute made = new DocumentAttribute();
				for (FieldChange field : fields) {
					// Field paths are read relative to the element, not the whole source document.
					field.write(made, element, log);
				}
				documents.add(made);
			}
			return Result.of(target, documents);
		}

		@Override
		public Map toMap() {
			Map map = new HashMap();
			map.put("type", ELEMENTS_TYPE);
			map.put("target", target.toMap());
			map.put("rootPath", rootPath);
			List list = new ArrayList();
			for (FieldChange field : fields) {
				list.add(field.toMap());
			}
			map.put("fields", list);
			return map;
		}
	}
}
