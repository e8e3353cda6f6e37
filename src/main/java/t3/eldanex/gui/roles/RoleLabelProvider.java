package t3.eldanex.gui.roles;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Image;

import t3.utils.access.Role;

/** Shows a role of the roles table as "name@database" with the icon of its type. */
class RoleLabelProvider extends ColumnLabelProvider {

	@Override
	public String getText(Object element) {
		// Elements that are not roles show their string value, and null shows "null".
		return element instanceof Role role ? role.getName() + "@" + role.getDatabase() : String.valueOf(element);
	}

	@Override
	public Image getImage(Object element) {
		// Elements that are not roles get no icon.
		return element instanceof Role role ? role.getTypeIcon() : null;
	}
}
