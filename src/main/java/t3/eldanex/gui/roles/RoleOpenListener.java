package t3.eldanex.gui.roles;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Opens a ReferencedRoleDialog dialog on the linked item, in the section's tab connection and database.
 */
class RoleOpenListener
        extends SelectionAdapter {

    final RoleDetailsSection owner;

    final LinkedRoleHolder roleRef;

    RoleOpenListener(
            RoleDetailsSection section,
            final LinkedRoleHolder ref) {
        super();
        this.owner = section;
        this.roleRef = ref;
    }

    @Override
    public void widgetSelected(final SelectionEvent e) {
        // The false flag is passed to the ReferencedRoleDialog constructor as given.
        final ReferencedRoleDialog dialog = new ReferencedRoleDialog(
                this.owner.tab.getShell(),
                false,
                this.owner.tab.usersAndRolesService);
        dialog.setItem(
                this.roleRef.getItem());
        dialog.setTarget(
                this.owner.tab.connection,
                this.owner.tab.database);
        dialog.open();
    }
}
