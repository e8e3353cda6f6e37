/*
 * Dialog to edit a saved query's name and text, or to delete it. okPressed validates the name and
 * saves only when something changed. It uses the user's BookmarkStore when the id is found there
 * and otherwise posts to the share server. The dialog stays open on an invalid name or a failed
 * save, and callers read getResult() and isDeleted() after it closes.
 */
package t3.utils.queries.bookmarks.manager.dialogs;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import t3.eldanex.gui.saved.BookmarkStore;
import t3.eldanex.gui.saved.QueryContext;
import t3.share.resources.SharedResource;
import t3.share.store.ResourceStore;
import t3.sharing.client.ShareClient;
import t3.utils.bookmarks.ui.model.BookmarkEditOutcome;
import t3.utils.gui.connection.MessageDialogs;
import t3.utils.queries.bookmarks.manager.ConnectionKind;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;

/**
 * Edits the name and text of a saved query, or deletes it. A query of the user's own is saved in
 * his store; one of a shared folder is sent to the share server.
 */
public class BookmarkEditDialog extends Dialog {

	/**
	 * Above CLIENT_ID so it cannot clash with the standard OK and Cancel ids; buttonPressed routes
	 * it.
	 */
	private static final int DELETE_ID = IDialogConstants.CLIENT_ID + 1;

	private final QueryContext item;
	private Text name;
	private Text text;
	/**
	 * Stays BOOKMARK_NOT_SAVED when the dialog is closed through Cancel or the window.
	 */
	private BookmarkEditOutcome result = BookmarkEditOutcome.BOOKMARK_NOT_SAVED;
	private boolean deleted;

	public BookmarkEditDialog(Shell parentShell, QueryContext item) {
		super(parentShell);
		this.item = item;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Edit " + item.getTypeName());
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		area.setLayout(GridLayoutBuilder.create().numColumns(2).build());
		new Label(area, SWT.NONE).setText("Name:");
		name = new Text(area, SWT.BORDER);
		name.setText(item.getName());
		name.setLayoutData(GridDataBuilder.fillDefaults().grab(true, false).build());
		Label label = new Label(area, SWT.NONE);
		// Capitalises the type name's first letter, so "query" becomes "Query:"; the type name
		// must not be empty.
		label.setText(item.getTypeName().substring(0, 1).toUpperCase() + item.getTypeName().substring(1) + ":");
		label.setLayoutData(GridDataBuilder.fillDefaults().span(2, 1).build());
		text = new Text(area, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
		text.setText(item.getText());
		text.setLayoutData(GridDataBuilder.fillDefaults().grab(true, true).span(2, 1).hint(480, 220).build());
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Created before the standard buttons, so Delete sits ahead of OK and Cancel.
		createButton(parent, DELETE_ID, "&Delete", false);
		super.createButtonsForButtonBar(parent);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId != DELETE_ID) {
			super.buttonPressed(buttonId);
			return;
		}
		// Closes only when the user confirms and BookmarkStore.delete succeeds. It closes through
		// cancel, so the return code is CANCEL and callers must check isDeleted().
		if (MessageDialogs.confirmYesNo(getShell(), "Delete " + item.getTypeName(),
				"Are you sure you want to delete \"" + item.getName() + "\"?") && BookmarkStore.delete(item)) {
			deleted = true;
			result = BookmarkEditOutcome.BOOKMARK_DELETED;
			cancelPressed();
		}
	}

	@Override
	protected void okPressed() {
		String newName = name.getText().trim();
		// Uses the same rule as the rename menu: not blank and at most 100 characters.
		String error = ConnectionKind.createValidator().isValid(newName);
		if (error != null) {
			MessageDialogs.showWarning(getShell(), "Invalid name", error);
			return;
		}
		boolean changed = !newName.equals(item.getName()) || !text.getText().equals(item.getText());
		if (changed) {
			item.setName(newName);
			item.setText(text.getText());
			boolean local = BookmarkStore.find(item.getId()).isPresent();
			// A shared query is addressed by the id of its resource on the share server.
			SharedResource shared = local ? null : ResourceStore.INSTANCE.findByContent(item);
			// A shared query counts as saved only when its resource is found and the post returns
			// a response.
			boolean saved = local ? BookmarkStore.save(item, true)
					: shared != null && ShareClient.post("/resources/" + shared.getObjectId().toHexString(),
							new org.bson.Document(BookmarkStore.exportItem(item))) != null;
			// On failure the dialog stays open.
			if (!saved) {
				MessageDialogs.showErrorDialog(getShell(), "Saving failed", "\"" + newName + "\" could not be saved.");
				return;
			}
		}
		// An unchanged query closes without any save, as BOOKMARK_SAVED_UNCHANGED.
		result = changed ? BookmarkEditOutcome.BOOKMARK_SAVED_AND_CHANGED : BookmarkEditOutcome.BOOKMARK_SAVED_UNCHANGED;
		super.okPressed();
	}

	public BookmarkEditOutcome getResult() {
		return result;
	}

	public boolean isDeleted() {
		return deleted;
	}
}
