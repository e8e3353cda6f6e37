/*
 * Edits one document's JSON in a child window with a StyledText and an action button. The text
 * field is the baseline, the text opened with or last saved, that hasUnsavedChanges compares
 * against. save refuses while the busy supplier is true, makes the editor text the new baseline
 * and hands it to onSave; restoreText is for a save that failed. With closeOnSave the shell is
 * only hidden, so open shows the same window again, and onClose runs only when the shell is
 * disposed.
 */
package t3.utils.editor;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import app.utils.DocsOptions;
import app.utils.connman.MongoServerConnection;
import t3.utils.editing.UnsavedEditor;
import t3.utils.gui.connection.MessageDialogs;
import t3.utils.json.ChildWindow;

/**
 * A window to edit one document as JSON text. The action button hands the text on to be saved;
 * while the view is busy the text cannot be saved. The window stays open beside its view.
 */
public class JsonEditorDialog extends ChildWindow implements UnsavedEditor {

	private final MongoServerConnection connection;
	private final DocsOptions displayOptions;
	private final Consumer<String> onSave;
	private final BooleanSupplier busy;
	private final Runnable onClose;
	private final int selectionStart;
	private final int selectionEnd;
	private final boolean closeOnSave;
	private String title = "";
	private String actionText = "Save";
	private Object context;
	/**
	 * Baseline of the content; it also serves as the text while the editor widget does not exist.
	 */
	private String text = "";
	/**
	 * The baseline from before the last save, which restoreText brings back.
	 */
	private String previousText = "";
	private StyledText editor;
	private Label status;

	public JsonEditorDialog(Shell parentShell, MongoServerConnection connection, DocsOptions displayOptions, Consumer<String> onSave,
			BooleanSupplier busy, Runnable onClose, int selectionStart, int selectionEnd, boolean closeOnSave) {
		super(parentShell);
		this.connection = connection;
		this.displayOptions = displayOptions;
		this.onSave = onSave;
		this.busy = busy;
		this.onClose = onClose;
		this.selectionStart = selectionStart;
		this.selectionEnd = selectionEnd;
		this.closeOnSave = closeOnSave;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setActionText(String actionText) {
		this.actionText = actionText;
	}

	/** What the editor works in (the collection's history options), kept for the save. */
	public void setContext(Object context) {
		this.context = context;
	}

	public Object getContext() {
		return context;
	}

	public void setText(String text) {
		this.text = text;
		// Before createContents the text is only stored; createContents then puts it into the
		// editor.
		if (editor != null && !editor.isDisposed()) {
			editor.setText(text);
		}
	}

	/** Puts back text whose save failed, so the edit is not lost. */
	public void restoreText(String text) {
		setText(text);
		if (editor != null && !editor.isDisposed()) {
			// The editor shows the failed text while the baseline returns to its value before the
			// save, so hasUnsavedChanges reports the restored edit as unsaved.
			this.text = previousText;
		}
	}

	public String getText() {
		return editor != null && !editor.isDisposed() ? editor.getText() : text;
	}

	/** Selects the part of the text the editor was opened for. */
	public void applySelection() {
		// Skipped when the range lies beyond the current text, e.g. a selection ending at 50 in a
		// 40-character text.
		if (editor != null && !editor.isDisposed() && selectionEnd <= editor.getCharCount()) {
			editor.setSelection(selectionStart, selectionEnd);
			editor.showSelection();
		}
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(connection == null ? title : title + " - " + connection.getName());
		shell.setSize(720, 560);
		// Only disposing the shell runs onClose; hiding it does not.
		shell.addDisposeListener(e -> onClose.run());
	}

	@Override
	protected Control createContents(Composite parent) {
		Composite area = new Composite(parent, SWT.NONE);
		area.setLayout(new GridLayout(2, false));
		editor = new StyledText(area, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
		editor.setFont(JFaceResources.getTextFont());
		editor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		editor.setText(text);
		status = new Label(area, SWT.NONE);
		status.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		Button save = new Button(area, SWT.PUSH);
		save.setText(actionText);
		save.addListener(SWT.Selection, e -> save());
		return area;
	}

	private void save() {
		// Checked first, so a busy view leaves text, baseline and window unchanged.
		if (busy.getAsBoolean()) {
			MessageDialogs.showInfo(getShell(), title, "Previous operation still running!");
			return;
		}
		previousText = text;
		text = editor.getText();
		if (closeOnSave) {
			// Hidden, not disposed, so onClose does not run and open can show the window again.
			getShell().setVisible(false);
		}
		onSave.accept(text);
	}

	@Override
	public int open() {
		Shell shell = getShell();
		// A window still alive, for example one hidden by a save, is shown and activated instead
		// of being created again.
		if (shell != null && !shell.isDisposed()) {
			shell.setVisible(true);
			shell.setActive();
			return OK;
		}
		return super.open();
	}

	/** The text was edited since it was opened or saved. */
	@Override
	public boolean hasUnsavedChanges() {
		// False before the editor is created and after it is disposed.
		return editor != null && !editor.isDisposed() && !editor.getText().equals(text);
	}

	@Override
	public void focus() {
		Shell shell = getShell();
		if (shell != null && !shell.isDisposed()) {
			shell.setActive();
			editor.setFocus();
		}
	}

	public DocsOptions getDisplayOptions() {
		return displayOptions;
	}
}
