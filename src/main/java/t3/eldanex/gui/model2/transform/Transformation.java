package t3.eldanex.gui.model2.transform;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import t3.eldanex.gui.model2.CollectionOnConnection;
import t3.eldanex.gui.model2.schema.ExportSchemaTransformation;
import t3.eldanex.gui.model2.schema.FieldChange;
import t3.utils.document.DocumentAttribute;

/**
 * One step in building the documents of a reschema target from a source document. The writer
 * starts each target with one empty document; each transformation turns every document built so
 * far, together with the source document, into the documents it outputs for its target.
 */
public abstract class Transformation {

	protected final CollectionOnConnection target;

	protected Transformation(CollectionOnConnection target) {
		this.target = target;
	}

	/** The collection the transformation builds documents for. */
	public CollectionOnConnection getTarget() {
		return target;
	}

	/** Readies the transformation before the first document of a run. */
	public void prepare() {
	}

	/**
	 * The documents the step makes of one document being built and the source document; problems
	 * with single values go to the log.
	 */
	public abstract Result apply(DocumentAttribute document, DocumentAttribute source, Consumer<String> log);

	/** The stored form; "type" tells fromMap which transformation it is. */
	public abstract Map toMap();

	public static Transformation fromMap(Map map) {
		// The "type" written by toMap selects the reader. A new transformation needs its own
		// branch here.
		String type = (String) map.get("type");
		if (FieldChange.TYPE.equals(type)) {
			return FieldChange.fromMap(map);
		}
		if (ExportSchemaTransformation.ELEMENTS_TYPE.equals(type)) {
			return ExportSchemaTransformation.elementsFromMap(map);
		}
		// A missing or unknown type throws instead of being skipped.
		throw new IllegalArgumentException("Unknown transformation type " + type);
	}

	/** The documents a step made, by target collection. */
	public static final class Result {
		private final Map outputs = new HashMap();

		/**
		 * The Result holds exactly one target.
		 */
		public static Result of(CollectionOnConnection target, List<DocumentAttribute> documents) {
			Result result = new Result();
			// The list is kept as passed, not copied.
			result.outputs.put(target, documents);
			return result;
		}

		/** Lists of documents (DocumentAttribute) by target (CollectionOnConnection). */
		public Map getOutputs() {
			return outputs;
		}
	}
}
