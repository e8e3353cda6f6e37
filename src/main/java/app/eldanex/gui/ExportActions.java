/*
 * Turns the tree's current selection into export sources and sends them to an export tab, either
 * directly or through a wizard. exportSelected checks each selected item, rejecting replica set
 * member nodes (LazyLoader or ObjectFolderNode data) and items whose connection id the connection
 * manager does not know, and stops with an error dialog at the first such item. An empty source
 * list opens the general export wizard; otherwise exportItems either uses MONGODUMP directly when
 * the ROBO flag is on or asks for the format in a selection wizard. collectExportItems builds the
 * same list with only the connection check.
 */
package app.eldanex.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.TreeItem;

import t3.utils.connlist.LazyLoader;
import t3.utils.connlist.ObjectFolderNode;
import t3.utils.gui.connection.MessageDialogs;

/**
 * Exports the items selected in the {@link OpenConnectionsTreeView}. Uses the
 * {@link t3.utils.export.source.ExportSourceItem} abstraction to support the different source types.
 */
final class ExportActions {

	private final OpenConnectionsTreeView tree;
	private final AppWindow appWindow;

	ExportActions(OpenConnectionsTreeView tree, AppWindow appWindow) {
		this.tree = tree;
		this.appWindow = appWindow;
	}

	void exportSelected() {
		List<t3.utils.export.source.ExportSourceItem> exports = new ArrayList<>();
		
		// check each selected connection for all or part of data.
		for (TreeItem item : tree.getSelectedItems()) {

			// Returning here drops any sources already collected, so a selection that mixes valid
			// and invalid items exports nothing.
			if (item.getData() instanceof LazyLoader || item.getData() instanceof ObjectFolderNode) {
				MessageDialogs.showErrorDialog(tree.getParent().getShell(),
						"Invalid export source",
						"Exporting replica set members is not possible.\n\nPlease export the entire replica set instead. ");
				return;
			}
			else {
				if (app.utils.connman.MongoConnectionManager.getInstance().getConnection(
					tree.getNodeInfo(item.getData()).getConnectionId()) == null) {
					MessageDialogs.showErrorDialog(tree.getParent().getShell(),
							"Failed to retrieve connection",
							"This connection is not saved in the connection manager.");
					return;
				}
				// The factory can return null for data with no export form; such items are
				// skipped, and if every item is skipped the general wizard opens instead.
				t3.utils.export.source.ExportSourceItem source = t3.utils.export.source.NodeFactory.create(item.getData());
				if (source != null) {
					exports.add(source);
				}
			}
		}
		
		// nothing exportable selected - open the export wizard
		if (exports.isEmpty()) {
			openExportWizard();
		} else {
			exportItems(exports);
		}
	}
	
	private void openExportWizard() {		
		t3.utils.export.ui.wizard.ExportWizard wizard = new t3.utils.export.ui.wizard.ExportWizard();
		
		t3.utils.export.ui.wizard.dialog.ExportWizardDialog dialog =
				new t3.utils.export.ui.wizard.dialog.ExportWizardDialog(AppWindow.getShell(), wizard, Set.of(t3.tasks.ui.TaskType.EXPORT));

		// OK exports the wizard's chosen sources and format in a new tab; any other code that is
		// not CANCEL opens the dialog's task definition as an export.
		int exit = dialog.open();
		
		if (exit == Window.OK) {
			List<t3.utils.export.source.ExportSourceItem> items = wizard.getSources();
			t3.utils.export.ExportFormat format = wizard.getExportFormat();
			TabOpener.openExportTab(new ImportWizardTask(appWindow, items, format, "T3WizardDialog", appWindow.getTabFolder().getCurrentTab()));
		} else if (exit != Window.CANCEL) {
			OpenTabManager.getInstance().openExport((t3.model.ExportItem) dialog.getTaskDefinition());
		}
	}
	
	private void exportItems(List<t3.utils.export.source.ExportSourceItem> items) {
		// With the flag on, no dialog is shown and the format is always MONGODUMP.
		if (app.utils.FeatureFlag.ROBO.isEnabled()) {
			TabOpener.openExportTab(new ImportWizardTask(appWindow, items, t3.utils.export.ExportFormat.MONGODUMP, "OpenConnectionsTree", appWindow.getTabFolder().getCurrentTab()));
		} else {
			t3.utils.export.ui.wizard.SelectionExportWizard wlet = new t3.utils.export.ui.wizard.SelectionExportWizard(items);
			t3.utils.gui.wizard.AppWizardDialog dialog = new t3.utils.gui.wizard.AppWizardDialog(AppWindow.getShell(), wlet);
			// The format is read from the wizard only after OK; cancelling opens nothing.
			if (dialog.open() == Window.OK) {
				TabOpener.openExportTab(new ImportWizardTask(appWindow, items, wlet.getExportFormat(), "OpenConnectionsTree", appWindow.getTabFolder().getCurrentTab()));
			}
		}
	}
	
	List<t3.utils.export.source.ExportSourceItem> collectExportItems() {
		// build the spec and if a link error occurred, terminate
		final List<t3.utils.export.source.ExportSourceItem> specs = new ArrayList<>();
		// check each selected connection for all or part of data.
		for (TreeItem item : tree.getSelectedItems()) {

			if (app.utils.connman.MongoConnectionManager.getInstance().getConnection(
					tree.getNodeInfo(item.getData()).getConnectionId()) == null) {
				MessageDialogs.showErrorDialog(tree.getParent().getShell(),
						"Failed to retrieve connection",
						"This connection is not saved in the connection manager.");
				// Null, not an empty list, lets callers tell a connection error apart from a
				// selection with nothing exportable.
				return null;
			}
			t3.utils.export.source.ExportSourceItem source = t3.utils.export.source.NodeFactory.create(item.getData());
			if (source != null) {
				specs.add(source);
			}
		}
		return specs;
	}
	
}
