/*
 * Shows a role dialog's inherited roles in a single-select list, beside a View button and a Grant
 * Role button. The visible list and the inherited list of roles are kept index-aligned, so a
 * selection index maps straight to its Role. That Role is stored in a holder that the View
 * button's listener reads. setRoles replaces both lists and resets the selection, so View is
 * enabled only after the user picks an entry.
 */
package t3.eldanex.gui.roles;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.eldanex.gui.roles.dialogs.RoleDialog;
import t3.utils.access.Role;

/**
 * The roles a role inherits, as the server reports them, each one openable in a read-only role
 * dialog.
 */
public class RoleDetailsSection extends Composite {

	/** The dialog the section is part of. */
	final RoleDialog tab;

	private final org.eclipse.swt.widgets.List inheritedList;
	private final List<Role> inherited = new ArrayList<>();
	private final Button openButton;
	/**
	 * Shared with the open listener, so it sees the role picked last without holding a reference
	 * to the list.
	 */
	private final LinkedRoleHolder selected = new LinkedRoleHolder();

	public RoleDetailsSection(RoleDialog dialog, Composite parent) {
		super(parent, SWT.NONE);
		this.tab = dialog;
		setLayout(new GridLayout(2, false));
		Label label = new Label(this, SWT.NONE);
		label.setText("Inherited roles:");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));
		inheritedList = new org.eclipse.swt.widgets.List(this, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);
		GridData listData = new GridData(SWT.FILL, SWT.FILL, true, true);
		listData.heightHint = 60;
		inheritedList.setLayoutData(listData);
		openButton = new Button(this, SWT.PUSH);
		openButton.setText("View...");
		openButton.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		openButton.setEnabled(false);
		openButton.addSelectionListener(new RoleOpenListener(this, selected));
		Button grantButton = new Button(this, SWT.PUSH);
		grantButton.setText("Grant Role...");
		grantButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, false, false, 2, 1));
		// Granting is offered only when the dialog is editable; otherwise the button stays
		// disabled.
		grantButton.setEnabled(dialog.isEditable());
		grantButton.addSelectionListener(new ActionSelectionListener(new RoleActionHolder(dialog)));
		inheritedList.addListener(SWT.Selection, event -> {
			int index = inheritedList.getSelectionIndex();
			// A deselection gives index -1, which clears the holder instead of indexing the list.
			selected.setItem(index < 0 ? null : inherited.get(index));
			openButton.setEnabled(index >= 0);
		});
	}

	/** Shows the inherited roles of the dialog's role. */
	public void setRoles(List roles) {
		// Both lists are cleared together so their indexes stay aligned.
		inherited.clear();
		inheritedList.removeAll();
		for (Object value : roles) {
			Role role = (Role) value;
			inherited.add(role);
			inheritedList.add(role.getName() + "@" + role.getDatabase());
		}
		selected.setItem(null);
		openButton.setEnabled(false);
	}
}
