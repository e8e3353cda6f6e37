/*
 * Each time the menu opens, three flag states are built from the tree selection:
 * buildCollectionState (which also reads the copy history) into collections, buildDocumentState
 * into views, and buildImportState into procedures. Each item is then enabled from the numbered
 * flags of one or more of these states, together with whether the owner has an active connection.
 * Document items follow the features of the documents panel shown for the owner's connection.
 * Nothing is cached between openings, so the items always reflect the selection at the moment the
 * menu is shown.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Menu;

import app.utils.docsview.DocsPanel;
import t3.utils.swt.SwtUtils;

/**
 * Enables the items of the main window's Collection menu, each time it opens, from the selection in
 * the connection tree and the active document panel.
 */
class CollectionMenuShownListener extends MenuAdapter {
	final ShellMenuBar owner;
	final DocumentItems documentItems;
	final CollectionStatsItems statsItems;
	final CollectionEditItems editItems;
	final Menu menu;

	CollectionMenuShownListener(ShellMenuBar owner, DocumentItems documentItems, CollectionStatsItems statsItems,
			CollectionEditItems editItems, Menu menu) {
		this.owner = owner;
		this.documentItems = documentItems;
		this.statsItems = statsItems;
		this.editItems = editItems;
		this.menu = menu;
	}

	@Override
	public void menuShown(MenuEvent e) {
		OpenConnectionsTreeView view = owner.appWindow.getTreeView();
		Selection selection = Selection.of(view.getSelectedData());
		MenuStateBuilder states = view.getConnectionModel().getCollectionStates();
		ConnectionOptions collections = states.buildCollectionState(selection, view.getHistory());
		ConnectionOptions views = states.buildDocumentState(selection);
		ConnectionOptions procedures = states.buildImportState(selection);
		// Every item enabled directly below is ANDed with this value, so with no active connection
		// they are all disabled whatever the flags say.
		boolean active = owner.hasActiveConnection();

		// This is null when the owner's connection has no documents panel. The insert, update and
		// remove document items are then switched off, because there are no features to read them
		// from.
		DocsPanel docs = owner.appWindow.getDocs(owner.connection);
		if (docs != null) {
			MenuItems.updateCollectionMenus(documentItems, docs.getFeatures(), active);
		} else {
			SwtUtils.setEnabled(documentItems.insertDocumentItem(), false);
			SwtUtils.setEnabled(documentItems.updateDialogItem(), false);
			SwtUtils.setEnabled(documentItems.removeDialogItem(), false);
		}

		// The open, copy and the next three items receive all three states plus the active flag.
		// How the states are combined is left to these helpers.
		owner.updateOpenCollectionItem(views, collections, procedures, active);
		owner.updateCopyItem(collections, procedures, active, views);
		SwtUtils.setEnabled(owner.openAggregationItem, MenuItems.anyAccessFlag(active, collections, views, procedures));
		SwtUtils.setEnabled(owner.openMapReduceItem, MenuItems.anyEnabledFlag(active, collections, views, procedures));
		SwtUtils.setEnabled(owner.exportItem, MenuItems.anyVisibleFlag(active, collections, views, procedures));
		SwtUtils.setEnabled(owner.importItem, active && collections.option09);
		SwtUtils.setEnabled(owner.addIndexItem, active && collections.option21);
		SwtUtils.setEnabled(owner.addValidatorItem, active && collections.option37);
		// The flag is read from either the collection or the document state. A selection for which
		// only buildDocumentState sets option23 still enables Add View. Mask, schema and reschema
		// below follow the same either-state rule.
		SwtUtils.setEnabled(owner.addViewItem, active && (collections.option23 || views.option23));

		SwtUtils.setEnabled(statsItems.queryProfilerItem(), active && collections.option27);
		SwtUtils.setEnabled(statsItems.showStatsItem(), active && collections.option28);
		SwtUtils.setEnabled(statsItems.maskItem(), active && (collections.option14 || views.option14));
		SwtUtils.setEnabled(statsItems.schemaItem(), active && (collections.option30 || views.option30));
		SwtUtils.setEnabled(statsItems.reschemaItem(), active && (collections.option31 || views.option31));
		SwtUtils.setEnabled(statsItems.compareItem(), active && collections.option29);

		// The rename, duplicate, clear and drop items read only the collection state.
		SwtUtils.setEnabled(editItems.renameItem(), active && collections.option38);
		SwtUtils.setEnabled(editItems.duplicateItem(), active && collections.option39);
		SwtUtils.setEnabled(editItems.clearItem(), active && collections.option17);
		SwtUtils.setEnabled(editItems.dropItem(), active && collections.option40);
	}
}
