/*
 * Shows a modal JFace dialog with three radio buttons (add under a new name, merge, replace) and a
 * text field for the new name. validate() runs when the text changes, when a mode is picked and
 * once the button bar exists; it enables OK only when the new-name mode has no validator error.
 * The answers are copied into fields in buttonPressed, before close() disposes the widgets, so the
 * getters can be read once open() has returned. The Skip button and the apply-to-rest checkbox are
 * created only when several databases are being pasted.
 */
package t3.utils.export;

import java.util.Optional;
import java.util.function.Function;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Asks what to do when a pasted object's name is taken on the target: add under a new name
 * (checked by the validator, which answers an error message or nothing), merge into the existing
 * one, or replace it. Returns {@link IDialogConstants#OK_ID}, {@link #SKIP_ID} to leave this one
 * out, or {@link IDialogConstants#CANCEL_ID} to stop the whole paste.
 */
public class ConflictDialog extends Dialog {

	/**
	 * Used as the return code when Skip is pressed.
	 */
	public static final int SKIP_ID = 9;

	private final String message;
	private final String defaultValue;
	/**
	 * Takes the proposed name and answers an error message, or empty when the name is acceptable;
	 * null means no check.
	 */
	private final Function<String, Optional<String>> validator;
	private final String name;
	private final String sourceConnection;
	private final String targetConnection;
	private final boolean multiple;

	private Button newButton;
	private Button mergeButton;
	private Text valueText;
	private Label errorLabel;
	private Button applyToRestButton;

	/**
	 * Starts in new-name mode to match the radio button that is selected first.
	 */
	private ExportTargetMode mode = ExportTargetMode.CREATE_NEW_TARGET;
	/**
	 * Holds the default until OK is pressed, so after Skip or Cancel getValue() still answers the
	 * default.
	 */
	private String value;
	private boolean applyToRest;

	/**
	 * The raw Function parameter is assigned to the typed field unchecked; the validator must
	 * accept a String and return an Optional of String.
	 */
	@SuppressWarnings("unchecked")
	public ConflictDialog(Shell parent, String message, String defaultValue, Function validator, String name,
			String sourceConnection, String targetConnection, boolean multiple) {
		super(parent);
		this.message = message;
		this.defaultValue = defaultValue;
		this.validator = validator;
		this.name = name;
		this.sourceConnection = sourceConnection;
		this.targetConnection = targetConnection;
		this.multiple = multiple;
		this.value = defaultValue;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Name conflict: " + name);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Composite body = new Composite(area, SWT.NONE);
		body.setLayout(new GridLayout(2, false));
		body.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		Label from = new Label(body, SWT.NONE);
		from.setText("From " + sourceConnection + " to " + targetConnection);
		from.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
		Label text = new Label(body, SWT.WRAP);
		text.setText(message);
		text.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));

		// The new-name radio shares its row with the text field; every other control spans both
		// grid columns.
		newButton = new Button(body, SWT.RADIO);
		newButton.setText(ExportTargetMode.CREATE_NEW_TARGET.getLabel());
		newButton.setSelection(true);
		valueText = new Text(body, SWT.BORDER);
		valueText.setText(defaultValue);
		valueText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		mergeButton = new Button(body, SWT.RADIO);
		mergeButton.setText(ExportTargetMode.APPEND.getLabel());
		mergeButton.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
		Button replaceButton = new Button(body, SWT.RADIO);
		replaceButton.setText(ExportTargetMode.REPLACE_TARGET.getLabel());
		replaceButton.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));

		errorLabel = new Label(body, SWT.NONE);
		errorLabel.setForeground(body.getDisplay().getSystemColor(SWT.COLOR_RED));
		errorLabel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
		// The checkbox exists only with several conflicts, so buttonPressed checks it for null.
		if (multiple) {
			applyToRestButton = new Button(body, SWT.CHECK);
			applyToRestButton.setText("Apply to the remaining databases");
			applyToRestButton.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
		}

		// SWT sends a Selection event to the radio button being cleared as well as to the one
		// being chosen; selectMode acts only for the button whose selection is now true.
		newButton.addListener(SWT.Selection, e -> selectMode(ExportTargetMode.CREATE_NEW_TARGET, newButton));
		mergeButton.addListener(SWT.Selection, e -> selectMode(ExportTargetMode.APPEND, mergeButton));
		replaceButton.addListener(SWT.Selection, e -> selectMode(ExportTargetMode.REPLACE_TARGET, replaceButton));
		valueText.addListener(SWT.Modify, e -> validate());
		return area;
	}

	private void selectMode(ExportTargetMode selected, Button button) {
		if (button.getSelection()) {
			mode = selected;
			// The name field can be edited only in new-name mode; merge and replace keep the
			// existing name.
			valueText.setEnabled(selected == ExportTargetMode.CREATE_NEW_TARGET);
			validate();
		}
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		if (multiple) {
			createButton(parent, SKIP_ID, "Skip", false);
		}
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
		// getButton answers null before this point, which is why validate() checks for it; calling
		// validate() here disables OK when the default name is already rejected.
		validate();
	}

	private void validate() {
		// Only the new name is checked: a validator answer such as "Name exists" is shown in red
		// and disables OK, while merge and replace always allow OK.
		Optional<String> error = mode == ExportTargetMode.CREATE_NEW_TARGET && validator != null
				? validator.apply(valueText.getText())
				: Optional.empty();
		errorLabel.setText(error.orElse(""));
		Button ok = getButton(IDialogConstants.OK_ID);
		if (ok != null) {
			ok.setEnabled(error.isEmpty());
		}
	}

	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == IDialogConstants.OK_ID) {
			// Widget values are read only for OK and before close() disposes them.
			value = valueText.getText();
			applyToRest = applyToRestButton != null && applyToRestButton.getSelection();
		}
		// Any other button id, Skip or Cancel, becomes the return code unchanged.
		setReturnCode(buttonId);
		close();
	}

	public ExportTargetMode getMode() {
		return mode;
	}

	/** The new name, for {@link ExportTargetMode#CREATE_NEW_TARGET}. */
	public String getValue() {
		return value;
	}

	/** Whether the answer holds for the remaining conflicts too. */
	public boolean isSelected() {
		// True only when OK was pressed with the apply-to-rest checkbox ticked.
		return applyToRest;
	}
}
