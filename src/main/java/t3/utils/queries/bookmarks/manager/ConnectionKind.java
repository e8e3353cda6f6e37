package t3.utils.queries.bookmarks.manager;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import app.utils.Feature;
import app.utils.PermissionChecker;
import t3.eldanex.gui.saved.BookmarkStore;
import t3.eldanex.gui.saved.QueryContext;
import t3.share.resources.SharedResource;
import t3.utils.gui.connection.TextInputDialog;
import t3.utils.gui.connection.MessageDialogs;

/**
 * The menu entries of a saved query of the user's own in the resource tree: rename it and delete
 * it. A query of a shared folder gets none here (its folder's members change it through the
 * share server).
 */
public final class ConnectionKind {

	private static final int MAX_NAME_LENGTH = 100;

	private final Menu menu;
	private final SharedResource resource;
	private final String name;

	private ConnectionKind(Menu menu, SharedResource resource, String name) {
		this.menu = menu;
		this.resource = resource;
		this.name = name;
	}

	public static ConnectionKind forMenu(Menu menu, SharedResource resource, String name) {
		return new ConnectionKind(menu, resource, name);
	}

	/** Checks the name of a folder or saved query: not empty, and not too long. */
	public static IInputValidator createValidator() {
		return text -> {
			// A null, empty or whitespace-only name is rejected.
			if (text == null || text.isBlank()) {
				return "The name must not be empty.";
			}
			// The trimmed length is counted: 100 characters with spaces around them pass, 101 do
			// not. A null result means the name is valid.
			return text.trim().length() > MAX_NAME_LENGTH ? "The name must not be longer than " + MAX_NAME_LENGTH + " characters." : null;
		};
	}

	public void addItems() {
		// Items are added only for a resource without an object id whose content is a
		// QueryContext. Resources with an id, and a null resource, get no items.
		if (resource == null || resource.getObjectId() != null || !(resource.getContent() instanceof QueryContext item)) {
			return;
		}
		MenuItem rename = new MenuItem(menu, SWT.PUSH);
		rename.setText("&Rename " + name);
		rename.addListener(SWT.Selection, e -> {
			// Permission is checked at each click, not when the menu is built.
			if (!PermissionChecker.check(menu.getShell(), Feature.SAVED_QUERIES_AND_HISTORY)) {
				return;
			}
			TextInputDialog dialog = new TextInputDialog(menu.getShell(), "Rename " + item.getTypeName(),
					"Type the new name", item.getName(), createValidator(), false);
			if (dialog.open() == Window.OK) {
				// The name is trimmed before saving, matching the trimmed length that the
				// validator checked.
				item.setName(dialog.getValue().trim());
				BookmarkStore.save(item, true);
			}
		});
		MenuItem delete = new MenuItem(menu, SWT.PUSH);
		delete.setText("&Delete " + name);
		delete.addListener(SWT.Selection, e -> {
			if (!PermissionChecker.check(menu.getShell(), Feature.SAVED_QUERIES_AND_HISTORY)) {
				return;
			}
			if (MessageDialogs.confirmYesNo(menu.getShell(), "Delete " + item.getTypeName(),
					"Are you sure you want to delete \"" + item.getName() + "\"?")) {
				// The item is deleted only after the user confirms.
				BookmarkStore.delete(item);
			}
		});
	}
}
