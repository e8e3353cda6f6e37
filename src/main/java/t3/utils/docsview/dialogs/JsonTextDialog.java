package t3.utils.docsview.dialogs;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import t3.utils.conversion.ConversionException;
import t3.utils.gui.connection.MessageDialogs;

/**
 * Base of the dialogs where JSON is typed: labelled multi-line text fields checked with a validator
 * before the dialog closes with OK.
 */
public abstract class JsonTextDialog extends Dialog {

	protected final JsonValidator validator;

	protected JsonTextDialog(Shell parentShell, JsonValidator validator) {
		super(parentShell);
		this.validator = validator;
		// Resizable, since the fields grow with the shell.
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	protected Text createJsonField(Composite parent, String label, String text, int lines) {
		new Label(parent, SWT.NONE).setText(label);
		Text field = new Text(parent, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
		field.setFont(JFaceResources.getTextFont());
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		// The height is the font's line height times the requested lines, for example 14 lines for
		// a document.
		data.heightHint = field.getLineHeight() * lines;
		data.widthHint = 520;
		field.setLayoutData(data);
		field.setText(text == null ? "" : text);
		return field;
	}

	/** True when the text is valid JSON; otherwise the error is shown. */
	protected boolean check(String what, String text, boolean allowEmpty) {
		// Blank text passes only where allowed, so an optional query may stay empty.
		if (allowEmpty && (text == null || text.isBlank())) {
			return true;
		}
		// Only ConversionException is caught; other exceptions reach the caller.
		try {
			validator.validate(text, true);
			return true;
		} catch (ConversionException e) {
			MessageDialogs.showInfo(getShell(), "JSON Validation",
					what + " is not valid JSON:\n\n" + e.getMessage() + " at line " + e.getLine() + ", col " + e.getColumn());
			return false;
		}
	}
}
