/*
 * Dialog for editing a note of at most 2000 characters, with a styled description, a wrapping text
 * field, a live remaining-characters counter and an info panel. On macOS the text widget's own
 * limit enforces the maximum; elsewhere a verify listener normalises CRLF and truncates inserted
 * text. OK stores the trimmed text, which getValue returns, or returns null when the text is
 * empty.
 */
package t3.utils.gui.connection;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import app.eldanex.gui.InfoMessagePanel;
import app.utils.PlatformUtils;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.StyledLabel;

/**
 * Dialog for entering a note.
 */
public class NoteDialog extends Dialog {

    /**
     * Counted after CRLF is replaced by LF, so each line break counts as one character.
     */
    private static final int MAX_NOTE_LENGTH = 2000;

    private StyledLabel styledView;
    private Text noteText;
    private Label counterLabel;
    private String title;
    private StyledString styledText;
    private String noteValue;

    public NoteDialog(Shell shell, String dialogTitle, StyledString dialogText, String inputValue) {
        super(shell);
        title = dialogTitle;
        styledText = dialogText;
        // Null input becomes empty, so getValue on an unchanged empty note returns null.
        noteValue = inputValue == null ? "" : inputValue;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite contents = (Composite) super.createDialogArea(parent);

        contents.setLayoutData(GridDataBuilder.newBuilder().align(SWT.FILL, SWT.FILL).grab(true, true).build());
        contents.setLayout(GridLayoutBuilder.newTightLayoutBuilder().numColumns(1).spacing(10, 10).build());

        styledView = new StyledLabel(contents, SWT.NONE);
        styledView.setStyledText(styledText);
        styledView.setLayoutData(GridDataBuilder.newFillBuilder().grab(true, false).align(SWT.BEGINNING, SWT.CENTER).build());

        noteText = new Text(contents, SWT.BORDER | SWT.WRAP | SWT.V_SCROLL);
        noteText.setLayoutData(GridDataBuilder.newFillBuilder().span(2, 1).grab(true, true).build());
        // Set before the modify listener is added, at a point where counterLabel doesn't exist
        // yet; updateCounter below fills the counter once the label is created.
        noteText.setText(noteValue);
        noteText.setFocus();

        noteText.addModifyListener(modifyEvent -> updateCounter());
        if (PlatformUtils.isMac()) {
            noteText.setTextLimit(MAX_NOTE_LENGTH);
        } else {
            // Normalize line breaks and cut the inserted text at the remaining length
            noteText.addVerifyListener(verifyEvent -> {
                // Example: with 1995 characters already present, pasting 10 characters leaves 5
                // remaining, so only the first 5 are inserted.
                verifyEvent.text = verifyEvent.text.replace("\r\n", "\n");
                int remaining = remainingChars();
                if (verifyEvent.text.length() > remaining) {
                    verifyEvent.text = verifyEvent.text.substring(0, remaining);
                }
            });
        }

        counterLabel = new Label(contents, SWT.NONE);
        counterLabel.setFont(JFaceResources.getFontRegistry().getItalic(JFaceResources.DEFAULT_FONT));
        counterLabel.setLayoutData(GridDataBuilder.newFillBuilder().grab(true, false).build());
        updateCounter();

        InfoMessagePanel infoPanel = new InfoMessagePanel(contents, "A notepad icon will be shown next to items with a note "
                + "and the note will be displayed when the user hovers over the item. \n\nNotes are only saved locally.");
        infoPanel.setLayoutData(GridDataBuilder.newBuilder().grab(true, false).span(1, 1).build());

        return contents;
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        if (title != null) {
            newShell.setText(title);
        }
    }

    @Override
    protected void buttonPressed(int buttonId) {
        if (buttonId == IDialogConstants.OK_ID) {
            // Only OK stores the text; on cancel noteValue keeps its initial value.
            noteValue = noteText.getText().trim();
        }
        super.buttonPressed(buttonId);
    }

    private int remainingChars() {
        // Clamped at 0 so the counter never shows a negative number, for example when the initial
        // note is longer than the limit.
        return Math.max(MAX_NOTE_LENGTH - noteText.getText().replace("\r\n", "\n").length(), 0);
    }

    private void updateCounter() {
        counterLabel.setText(remainingChars() + " characters remaining.");
    }

    public String getValue() {
        // An empty note, including one trimmed down to nothing, is reported as null.
        return noteValue.isEmpty() ? null : noteValue;
    }

    @Override
    protected Point getInitialSize() {
        // Width and height hints of 600 and 330 pixels set the starting size.
        return getShell().computeSize(600, 330);
    }
}
