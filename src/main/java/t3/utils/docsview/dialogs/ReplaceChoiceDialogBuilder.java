/*
 * Collects the arguments of a ReplaceChoiceDialog in chained calls and creates the dialog with
 * build. Unset options stay null or false, so without withQuery the query choice is disabled, and
 * without withSkip or withLimit those check boxes are disabled.
 */
package t3.utils.docsview.dialogs;

import org.eclipse.swt.widgets.Shell;

/**
 * Builds the dialog that asks which documents a field is removed from.
 */
public class ReplaceChoiceDialogBuilder {

	private final Shell shell;
	private final String fieldName;
	private String query;
	private boolean withLimit;
	private boolean withSkip;

	public ReplaceChoiceDialogBuilder(Shell shell, String fieldName) {
		this.shell = shell;
		this.fieldName = fieldName;
	}

	public ReplaceChoiceDialogBuilder withQuery(String query) {
		this.query = query;
		return this;
	}

	public ReplaceChoiceDialogBuilder withLimit(boolean withLimit) {
		this.withLimit = withLimit;
		return this;
	}

	public ReplaceChoiceDialogBuilder withSkip(boolean withSkip) {
		this.withSkip = withSkip;
		return this;
	}

	public ReplaceChoiceDialog build() {
		return new ReplaceChoiceDialog(shell, fieldName, query, withLimit, withSkip);
	}
}
