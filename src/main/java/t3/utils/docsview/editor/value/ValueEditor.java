/*
 * Edits one field value of the editor's FieldType in one SWT text field. Every change of the text
 * runs the inner Validator, which parses the trimmed text and keeps either the value or an error
 * message, and then calls the optional validation listener. setValue goes the other way,
 * formatting a value into text, which fires the same change handling.
 */
package t3.utils.docsview.editor.value;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.bson.types.Decimal128;
import org.bson.types.ObjectId;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

import app.utils.hex.JsonDocumentReader;
import t3.utils.conversion.ConversionException;
import t3.utils.document.DocumentNode;
import t3.utils.document.FieldType;
import t3.utils.mongo.json.parse.ProjectionParser;

/**
 * The editor of a value of one type: a text field whose text is checked and turned into the value
 * on every change. Objects and arrays are typed as JSON.
 */
public class ValueEditor {

	/**
	 * Shared by format and parse in UTC, so a shown date reads back unchanged; the epoch start
	 * shows as 1970-01-01T00:00:00.000Z.
	 */
	private static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

	private final FieldType type;
	private final Composite composite;
	private final Text text;
	private final Validator validator = new Validator();
	private Runnable validationListener;

	public ValueEditor(FieldType type, Composite parent) {
		this.type = type;
		this.composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		composite.setLayout(layout);
		// Objects and arrays get a multi-line field with a vertical scroll bar for their JSON;
		// other types get one line.
		int style = SWT.BORDER | (type == FieldType.OBJECT || type == FieldType.ARRAY ? SWT.MULTI | SWT.V_SCROLL : SWT.SINGLE);
		text = new Text(composite, style);
		text.setLayoutData(new org.eclipse.swt.layout.GridData(SWT.FILL, SWT.FILL, true, true));
		text.addModifyListener(e -> {
			// Validation runs before the listener, so the listener reads the validator state for
			// the new text.
			validator.check(text.getText());
			if (validationListener != null) {
				validationListener.run();
			}
		});
		// Gives the validator a state before any edit: for a numeric type the empty text is
		// already an error.
		validator.check("");
	}

	public FieldType getType() {
		return type;
	}

	public Text getText() {
		return text;
	}

	public Validator validator() {
		return validator;
	}

	public void setValidationListener(Runnable listener) {
		this.validationListener = listener;
	}

	public void setLayoutData(Object layoutData) {
		composite.setLayoutData(layoutData);
	}

	/** Shows the value as text of the editor's type. */
	public void setValue(Object value) {
		// setText fires the modify listener, so showing a value also revalidates it and notifies
		// the listener.
		text.setText(format(value));
	}

	public void dispose() {
		composite.dispose();
	}

	private String format(Object value) {
		if (value == null) {
			return "";
		}
		switch (type) {
		case DATE:
			if (value instanceof Date) {
				SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN);
				format.setTimeZone(TimeZone.getTimeZone("UTC"));
				return format.format((Date) value);
			}
			return value.toString();
		case OBJECT:
		case ARRAY:
			return app.utils.hex.MongoConverter.toJson(value);
		default:
			return value.toString();
		}
	}

	/** The check of the editor's text: its error, or the value it gives. */
	public final class Validator {
		private String errorMessage;
		private Object value;

		public String getErrorMessage() {
			return errorMessage;
		}

		public Object getValue() {
			return value;
		}

		void check(String input) {
			try {
				value = parse(input.trim());
				errorMessage = null;
			} catch (RuntimeException | ParseException | ConversionException e) {
				value = null;
				errorMessage = "Not a valid " + type.getDescription() + " value";
			}
		}

		private Object parse(String input) throws ParseException, ConversionException {
			switch (type) {
			case STRING:
			case CODE:
			case SYMBOL:
				// Text types take the field's untrimmed text, so leading and trailing spaces stay
				// in the string.
				return text.getText();
			case NUMBER:
				return Double.valueOf(input);
			case NUMBER_INT:
				return Integer.valueOf(input);
			case NUMBER_LONG:
				return Long.valueOf(input);
			case NUMBER_DECIMAL:
				return new Decimal128(new BigDecimal(input));
			case BOOLEAN:
				// Only "true" or "false" pass, in any case; "yes" or an empty field is an error,
				// not false.
				if (!"true".equalsIgnoreCase(input) && !"false".equalsIgnoreCase(input)) {
					throw new IllegalArgumentException(input);
				}
				return Boolean.valueOf(input);
			case DATE:
				SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN);
				format.setTimeZone(TimeZone.getTimeZone("UTC"));
				return format.parse(input);
			case OBJECT_ID:
				// An empty field gives a newly generated id instead of an error.
				return input.isEmpty() ? new ObjectId() : new ObjectId(input);
			case NULL:
			case UNDEFINED:
			case MIN_KEY:
			case MAX_KEY:
				return null;
			case OBJECT:
			case ARRAY:
				String json = type == FieldType.ARRAY ? "{ \"a\" : " + (input.isEmpty() ? "[]" : input) + " }" : (input.isEmpty() ? "{}" : input);
				DocumentNode parsed = new ProjectionParser().parse(json, true);
				Object result = JsonDocumentReader.readValue(parsed);
				return type == FieldType.ARRAY ? ((org.bson.Document) result).get("a") : result;
			default:
				return input;
			}
		}
	}
}
