/*
 * Shows the members of a shared folder with their roles, taken from folder.getMembers(). When
 * folder.isAdmin() is true it adds a row with an e-mail field, a role choice and an Invite button.
 * The button posts the invitation to the share server. On success it appends the new member to the
 * table, clears the field and marks the shared folder cache outdated. On failure it shows a
 * warning. The window title also depends on isAdmin.
 */
package t3.share.ui.folders;

import org.bson.Document;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

import app.eldanex.gui.AppWindow;
import t3.sharing.client.ShareClient;
import t3.sharing.folders.SharedFolder;
import t3.sharing.folders.SharedFoldersService;
import t3.utils.gui.connection.MessageDialogs;
import t3.utils.logging.TelemetryReporter;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;

/**
 * The members of a shared folder and their rights. An administrator of the folder also invites new
 * members here.
 */
public class FolderDetailsDialog extends Dialog {

	/**
	 * These strings go to the server as the "role" value unchanged; the first, "viewer", is
	 * preselected.
	 */
	private static final String[] ROLES = { "viewer", "editor", "admin" };

	private final SharedFolder folder;

	public FolderDetailsDialog(SharedFolder folder) {
		super(AppWindow.getShell());
		this.folder = folder;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText((folder.isAdmin() ? "Manage access: " : "Folder access: ") + folder.getName());
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		// Three columns hold the e-mail field, role choice and Invite button on one row; the table
		// and the label span all three.
		area.setLayout(GridLayoutBuilder.create().numColumns(3).build());
		Table members = new Table(area, SWT.BORDER | SWT.FULL_SELECTION);
		members.setHeaderVisible(true);
		members.setLayoutData(GridDataBuilder.fillDefaults().grab(true, true).span(3, 1).hint(420, 200).build());
		for (String column : new String[] { "Member", "Role" }) {
			TableColumn tc = new TableColumn(members, SWT.LEFT);
			tc.setText(column);
			tc.setWidth(column.equals("Member") ? 300 : 100);
		}
		for (Document member : folder.getMembers()) {
			// Each member Document gives its "email" and "role" strings for the two columns.
			new TableItem(members, SWT.NONE).setText(new String[] { member.getString("email"), member.getString("role") });
		}
		if (folder.isAdmin()) {
			TelemetryReporter.INSTANCE.logManageUserRoleForSharedFolderOpened();
			Label label = new Label(area, SWT.NONE);
			label.setText("Invite (e-mail):");
			label.setLayoutData(GridDataBuilder.fillDefaults().span(3, 1).build());
			Text email = new Text(area, SWT.BORDER);
			email.setLayoutData(GridDataBuilder.fillDefaults().grab(true, false).build());
			Combo role = new Combo(area, SWT.READ_ONLY);
			role.setItems(ROLES);
			// With a read-only combo and item 0 selected, role.getText() gives "viewer" until the
			// user picks another role.
			role.select(0);
			Button invite = new Button(area, SWT.PUSH);
			invite.setText("Invite");
			invite.addListener(SWT.Selection, e -> {
				String address = email.getText().trim();
				// A blank address sends nothing; no other check is made on the text.
				if (address.isEmpty()) {
					return;
				}
				// A null answer from ShareClient.post counts as a failed invitation.
				boolean sent = ShareClient.post("/folders/" + folder.getId().toHexString() + "/members",
						new Document("email", address).append("role", role.getText())) != null;
				// Both outcomes are logged, each with an empty list.
				TelemetryReporter.INSTANCE.logUserRoleChangedForSharedFolder(sent, java.util.List.of());
				if (sent) {
					// The row is added locally instead of reading the members again, so it shows
					// the address with the role that was picked.
					new TableItem(members, SWT.NONE).setText(new String[] { address, role.getText() });
					email.setText("");
					// Marking the cache outdated makes the shared folder data be read again later.
					SharedFoldersService.INSTANCE.setCacheOutdated();
				} else {
					MessageDialogs.showWarning(getShell(), "Invite failed", "The invitation to " + address + " could not be sent.");
				}
			});
		}
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
	}
}
