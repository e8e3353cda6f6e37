/*
 * Recomputes, each time the main window's Database menu is shown, which of its items are enabled.
 * The tree view's selected data becomes a Selection, and two ConnectionOptions are built from it
 * with the view's history: one from the database states and one from the connection states.
 * Together with the owner's options supplier, these decide each item, either directly through
 * SwtUtils or through the owner's update helpers.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.MenuItem;

import t3.utils.gui.ActionMenuItem;
import t3.utils.swt.SwtUtils;

/**
 * Enables the items of the main window's Database menu, each time it opens, from the selection in
 * the connection tree.
 */
class DatabaseMenuListener extends MenuAdapter {
	final DatabaseMenuBuilder owner;
	final ActionMenuItem addDatabase;
	final CopyPasteItems copyPaste;
	final ActionMenuItem drop;
	final CollectionItems collection;
	final UsersRolesItems usersRoles;
	final MenuItem storedFunctions;
	final StatisticsItems statistics;
	final MenuItem operations;

	DatabaseMenuListener(DatabaseMenuBuilder owner, ActionMenuItem addDatabase, CopyPasteItems copyPaste,
			ActionMenuItem drop, CollectionItems collection, UsersRolesItems usersRoles, MenuItem storedFunctions,
			StatisticsItems statistics, MenuItem operations) {
		this.owner = owner;
		this.addDatabase = addDatabase;
		this.copyPaste = copyPaste;
		this.drop = drop;
		this.collection = collection;
		this.usersRoles = usersRoles;
		this.storedFunctions = storedFunctions;
		this.statistics = statistics;
		this.operations = operations;
	}

	@Override
	public void menuShown(MenuEvent e) {
		OpenConnectionsTreeView view = owner.appWindow.getTreeView();
		Selection selection = Selection.of(view.getSelectedData());
		ConnectionOptions database = view.getConnectionModel().getDatabaseStates()
				.buildValueState(selection, view.getHistory());
		ConnectionOptions connection = view.getConnectionModel().getConnectionStates()
				.computeState(selection, view.getHistory());
		// A null result and a FALSE result both give false, which disables each item gated on
		// canRun.
		boolean canRun = Boolean.TRUE.equals(owner.optionsSupplier.get());

		// Add Database is the only item judged on the connection state alone rather than on the
		// database state.
		SwtUtils.setEnabled(addDatabase, canRun && connection.option20);
		DatabaseMenuBuilder.updateDropItem(drop, database, canRun);
		owner.updateCopyPasteMenu(copyPaste, canRun, database, connection);
		owner.updateCollectionMenu(collection, canRun, database);
		owner.updateUsersRolesMenu(usersRoles, canRun, database);
		// The stored functions item is the only one updated without canRun.
		owner.updateFunctionsItemState(storedFunctions, database);
		owner.updateStatisticsMenu(statistics, canRun, database);
		SwtUtils.setEnabled(operations, canRun && database.option01);
		// Called last, once the copy/paste and drop items have been given their new state.
		DatabaseMenuBuilder.clearAcceleratorsIfDisabled(copyPaste, drop);
	}
}
