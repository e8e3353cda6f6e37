/*
 * Lists the shared-folder invitations from InviteManager in a table whose rows each keep their
 * invite Document. The Accept and Decline buttons answer the selected rows through
 * QuickShareService by the invite's "id". They then mark the shared folder cache outdated and
 * rebuild the table from InviteManager, so the rows follow whatever invitations remain.
 */
package t3.share.ui;

import java.util.List;

import org.bson.Document;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

import t3.sharing.client.QuickShareService;
import t3.sharing.folders.SharedFoldersService;
import t3.sharing.invites.InviteManager;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;

/** The invitations to shared folders the user has received; each can be accepted or declined here. */
public class InvitesDialog extends Dialog {

	/**
	 * Created in createDialogArea; fill and the button listeners need it, so neither may run
	 * before then.
	 */
	private Table table;

	public InvitesDialog(Shell parent) {
		super(parent);
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Shared folder invites");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		// Two columns let the Accept and Decline buttons sit side by side under the table, which
		// spans both.
		area.setLayout(GridLayoutBuilder.create().numColumns(2).build());
		table = new Table(area, SWT.BORDER | SWT.FULL_SELECTION);
		table.setHeaderVisible(true);
		table.setLayoutData(GridDataBuilder.fillDefaults().grab(true, true).span(2, 1).hint(420, 200).build());
		for (String column : new String[] { "Folder", "From" }) {
			TableColumn tc = new TableColumn(table, SWT.LEFT);
			tc.setText(column);
			tc.setWidth(200);
		}
		fill();
		button(area, "Accept", true);
		button(area, "Decline", false);
		return area;
	}

	private void fill() {
		// Clearing first keeps a refill after an answer from duplicating rows.
		table.removeAll();
		for (Document invite : InviteManager.INSTANCE.getInvites()) {
			TableItem item = new TableItem(table, SWT.NONE);
			item.setText(new String[] { invite.getString("folder"), invite.getString("from") });
			// The Document is kept on the row so the button handler can read its "id".
			item.setData(invite);
		}
	}

	private void button(Composite parent, String text, boolean accept) {
		Button button = new Button(parent, SWT.PUSH);
		button.setText(text);
		button.addListener(SWT.Selection, e -> {
			// With nothing selected, no invitation is answered, but the cache is still marked
			// outdated and the table refilled.
			for (TableItem item : List.of(table.getSelection())) {
				QuickShareService.INSTANCE.answerInvitation(((Document) item.getData()).getString("id"), accept);
			}
			// Accepted invitations bring new shared folders, so the folder list must be read
			// again.
			SharedFoldersService.INSTANCE.setCacheOutdated();
			fill();
		});
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Only a Close button is shown; it carries the OK id, so closing does nothing more.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
	}
}
