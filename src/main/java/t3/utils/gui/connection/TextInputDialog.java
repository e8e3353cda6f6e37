/*
 * Replaces InputDialog's own widgets with a prompt label, a text field from ToolBarFinder.TEXT and
 * an error CLabel, and overrides getText, getValidator and getOkButton to return these. Every edit
 * runs validateInput: blank input is refused unless allowEmpty is set, and otherwise the
 * validator's message goes through showErrorMessage, which shows or hides the error label and
 * enables or disables OK. On a button press the typed text (OK) or null (anything else) is stored
 * for getValue.
 */
package t3.utils.gui.connection;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.resource.StringConverter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.ToolBarFinder;
import t3.utils.gui.AppFont;
import t3.utils.gui.FontUtil;

public class TextInputDialog extends InputDialog {

    /**
     * Defaults to false; only the six-argument constructor sets it, and it does so after the
     * delegated constructor has run.
     */
    private boolean allowEmpty;
    private String prompt;

    private Text inputText;
    private CLabel errorLabel;
    /**
     * Starts as the initial value, is put into the field once the buttons exist, and is
     * overwritten on every button press.
     */
    private String value;
    private IInputValidator validator;
    private Button okButton;

    public TextInputDialog(Shell parentShell, String title, String message, String initialValue,
            IInputValidator validator, boolean allowEmpty) {
        this(parentShell, title, message, initialValue, validator);
        this.allowEmpty = allowEmpty;
    }

    /**
     * Initial values that are null will be translated to an empty string.
     *
     */
    public TextInputDialog(Shell parentShell, String dialogTitle, String dialogMessage, String initialValue,
            IInputValidator validator) {
        super(parentShell, dialogTitle, dialogMessage, initialValue, validator);
        this.prompt = dialogMessage;
        // Null initial values become empty, so the field and getValue start with a string.
        if (initialValue == null) {
            this.value = "";
        } else {
            this.value = initialValue;
        }
        this.validator = validator;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite dialogArea = new Composite(parent, SWT.NONE);
        dialogArea.setLayout(GridLayoutBuilder.fillDefaults()
                .margins(10, 10)
                .spacing(0, 10)
                .create());
        dialogArea.setLayoutData(GridDataBuilder.fillDefaults()
                .grab(true, false)
                .create());

        // message
        if (prompt != null) {
            // The prompt label is built only for a non-null message.
            Label label = new Label(dialogArea, SWT.WRAP);
            label.setText(prompt);

            // Make word wrap work by setting the width hint.
            int widthHint = convertHorizontalDLUsToPixels(300);
            // The hint is 300 dialog units converted to pixels, so it follows the dialog font.
            label.setLayoutData(GridDataBuilder.fillDefaults()
                    .align(SWT.FILL, SWT.CENTER)
                    .grab(true, true)
                    .hint(widthHint, SWT.DEFAULT)
                    .create());
            label.setFont(parent.getFont());
        }
        inputText = (Text) ToolBarFinder.TEXT.create(dialogArea);
        inputText.setLayoutData(GridDataBuilder.fillDefaults()
                .grab(true, false)
                .align(SWT.FILL, SWT.BEGINNING)
                .create());
        // Every change revalidates, including the initial setText in createButtonsForButtonBar.
        inputText.addModifyListener(e -> validateInput());

        this.errorLabel = new CLabel(dialogArea, SWT.WRAP);
        this.errorLabel.setFont(FontUtil.getFont(AppFont.DIALOG_ERROR_MESSAGE_FONT, Display.getDefault()));
        // The 15-pixel height hint reserves a row for the error text.
        this.errorLabel.setLayoutData(GridDataBuilder.fillDefaults().grab(true, false).hint(SWT.DEFAULT, 15).align(SWT.FILL, SWT.BEGINNING).create());

        applyDialogFont(dialogArea);
        return dialogArea;
    }

    public int measureErrorLabel(String errorMessage) {
        // Requires createDialogArea to have run. Returns the packed width of the label with the
        // error icon, plus twice the parent GridLayout's marginWidth for the left and right
        // margins.
        this.errorLabel.setText(errorMessage);
        this.errorLabel.setImage(MessageLevel.ERROR.getMessageIcon());
        this.errorLabel.pack();

        return this.errorLabel.getSize().x + (((GridLayout) this.errorLabel.getParent().getLayout()).marginWidth*2);
    }

    /**
     * Returns the string typed into this input dialog.
     *
     * @return the input string
     */
    @Override
    public String getValue() {
        // Null after Cancel or any other non-OK button, the typed text after OK, and the initial
        // value before either.
        return value;
    }

    @Override protected Text getText() {
        return inputText;
    }

    @Override protected IInputValidator getValidator() {
        return validator;
    }

    @Override protected void validateInput() {
        if (!allowEmpty && inputText.getText().trim().isEmpty()) {
            // The empty message hides the error label but also lets showErrorMessage enable OK, so
            // OK is disabled afterwards; with these two calls reversed, OK would stay enabled for
            // blank input.
            setErrorMessage("");
            setOkEnabled(false);
            return;
        }
        String errorMessage = null;
        // With no validator every non-blank input is accepted; a null result from isValid also
        // clears the error.
        if (validator != null) {
            errorMessage = validator.isValid(inputText.getText());
        }
        setErrorMessage(errorMessage);
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // create OK and Cancel buttons by default
        okButton = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);

        GridLayout layout = (GridLayout) parent.getLayout();
        // Shifts the vertical margin to the bottom: the top gets no margin and the bottom gets the
        // former marginHeight.
        layout.marginBottom = layout.marginHeight;
        layout.marginHeight = 0;

        //do this here because setting the text will set enablement on the ok button
        inputText.setFocus();
        // Setting the text fires validateInput, so a blank or invalid initial value disables OK
        // from the start.
        if (value != null) {
            inputText.setText(value);
            inputText.selectAll();
        }
    }

    @Override
    protected Button getOkButton() {
        return okButton;
    }

    @Override protected void buttonPressed(int buttonId) {
        if (buttonId == IDialogConstants.OK_ID) {
            // Stored before okPressed or cancelPressed so getValue reflects the choice after
            // close; ids other than OK and Cancel only clear the value.
            value = inputText.getText();
        } else {
            value = null;
        }

        if (IDialogConstants.OK_ID == buttonId) {
            okPressed();
        } else if (IDialogConstants.CANCEL_ID == buttonId) {
            cancelPressed();
        }
    }

    protected void setOkEnabled(boolean enabled) {
        Control button = getButton(IDialogConstants.OK_ID);
        // Null-checked because the OK button may not have been created yet.
        if (button != null) {
            button.setEnabled(enabled);
        }
    }

    protected void showErrorMessage(String newErrorMessage, MessageLevel level) {
        if (this.errorLabel == null || this.errorLabel.isDisposed()) {
            return;
        }

        this.errorLabel.setImage(level.getMessageIcon());
        // A null message is shown as blank two-line text rather than as an empty label.
        this.errorLabel.setText(newErrorMessage == null
                ? " \n "
                : newErrorMessage);
        // Text made only of whitespace counts as no error.
        boolean hasError = newErrorMessage != null
                && (StringConverter.removeWhiteSpaces(newErrorMessage)).length() > 0;
        this.errorLabel.setEnabled(hasError);
        // OK stays enabled when there is no error, or when the level allows OK despite one.
        this.errorLabel.setVisible(hasError);
        // update() repaints the parent right away.
        this.errorLabel.getParent()
        .update();
        // Access the ok button by id, in case clients have overridden button creation.
        setOkEnabled(level.isOkEnabled() || !hasError);
    }

    @Override
    public void setErrorMessage(String errorMessage) {
        // Every error set through the InputDialog API is shown at the ERROR level.
        showErrorMessage(errorMessage, MessageLevel.ERROR);
    }

    @Override
    protected Point getInitialSize() {
        Point size = super.getInitialSize();
        // The width is fixed to 400 scaled by SwtUtils.scale, and the height comes from the
        // superclass.
        size.x = SwtUtils.scale(400);
        return size;
    }
}
