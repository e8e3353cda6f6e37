/*
 * Gives each tree element its text, styled text, icon and foreground colour. Tree items supply
 * their own name or styled name, and anything else is shown through String.valueOf. Icons are
 * chosen by the element's type, and an item's colour is used only while the connection colouring
 * feature is licensed. No background colour is ever set, so the viewer's default stays.
 */
package t3.utils.connlist;

import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider.IStyledLabelProvider;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

import app.utils.Feature;
import app.utils.PermissionChecker;
import t3.utils.connlist.folders.ContainerNode;
import t3.utils.connlist.folders.RolesNode;
import t3.utils.connlist.folders.UsersNode;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;

/**
 * Labels of the connection tree: each node's styled name, an icon for its kind, and the
 * connection's colour where connection colouring is licensed.
 */
public class StyledNodeLabelProvider extends LabelProvider implements IStyledLabelProvider, IColorProvider {

	@Override
	public StyledString getStyledText(Object element) {
		return element instanceof ColorableItem item ? item.getStyledName() : new StyledString(String.valueOf(element));
	}

	@Override
	public String getText(Object element) {
		return element instanceof ColorableItem item ? item.getName() : String.valueOf(element);
	}

	@Override
	public Image getImage(Object element) {
		IconKey key = iconOf(element);
		return key == null ? null : IconRegistry.getImage(key);
	}

	/**
	 * Types are tested in this order, and the first match wins. For example, the UsersNode and
	 * RolesNode checks come before the general ContainerNode folder check. An element that matches
	 * none of them gets null, and so no image.
	 */
	static IconKey iconOf(Object element) {
		if (element instanceof ConnectionTreeNode node) {
			// A read-only connection gets the lock variant of the connection icon.
			return node.isReadOnly() ? IconKey.OpenConnectionsTreeConnectionLock : IconKey.OpenConnectionsTreeConnection;
		}
		if (element instanceof DatabaseNode) {
			return IconKey.OpenConnectionsTreeDatabase;
		}
		if (element instanceof ViewNode) {
			return IconKey.OpenConnectionsTreeView;
		}
		if (element instanceof GridFsBucketItem) {
			return IconKey.OpenConnectionsTreeGridFsBucket;
		}
		if (element instanceof CollectionNode) {
			return IconKey.OpenConnectionsTreeCollection;
		}
		if (element instanceof IndexNode || element instanceof IndexGroupNode) {
			return IconKey.OpenConnectionsTreeIndex;
		}
		if (element instanceof UsersNode) {
			return IconKey.OpenConnectionsTreeUsers;
		}
		if (element instanceof RolesNode) {
			return IconKey.OpenConnectionsTreeRoles;
		}
		if (element instanceof UserNode) {
			return IconKey.OpenConnectionsTreeUserRole;
		}
		if (element instanceof ContainerNode) {
			return IconKey.OpenConnectionsTreeFolder;
		}
		return null;
	}

	@Override
	public Color getForeground(Object element) {
		// Without the licensed feature, or for a non-item, null is returned and the default colour
		// applies.
		if (element instanceof ColorableItem item && PermissionChecker.hasFeature(Feature.CONNECTION_COLORING)) {
			return item.getColor();
		}
		return null;
	}

	@Override
	public Color getBackground(Object element) {
		return null;
	}
}
