package t3.utils.docsview.editor;

import org.eclipse.swt.widgets.Composite;

import t3.utils.docsview.editor.value.ValueEditor;
import t3.utils.document.FieldType;

/**
 * Creates the editor of a value of a type; null for types whose values are not typed in (binary
 * data, regular expressions, timestamps and the other special values).
 */
public final class ValueEditorFactory {

	private ValueEditorFactory() {
	}

	public static ValueEditor create(FieldType type, Composite parent) {
		// All listed types share one text editor, and only the parsing differs by type. Any other
		// type gives null, which callers must handle.
		switch (type) {
		case STRING:
		case CODE:
		case SYMBOL:
		case NUMBER:
		case NUMBER_INT:
		case NUMBER_LONG:
		case NUMBER_DECIMAL:
		case BOOLEAN:
		case DATE:
		case OBJECT_ID:
		case NULL:
		case UNDEFINED:
		case MIN_KEY:
		case MAX_KEY:
		case OBJECT:
		case ARRAY:
			return new ValueEditor(type, parent);
		default:
			return null;
		}
	}
}
