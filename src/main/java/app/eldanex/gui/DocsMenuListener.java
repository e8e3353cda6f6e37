/*
 * Enables every item of a document menu when it opens, then lets the DocumentMenuBuilder adjust
 * them from the current document's features and id support; the items are restored when the menu
 * closes.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import app.utils.docsview.CollectionFeatures;
import app.utils.docsview.DocsPanel;

/**
 * Updates the document menu items each time the menu is shown.
 */
class DocsMenuListener extends MenuAdapter {
	final Menu menu;
	final DocumentMenuItems docsPanel;
	final FieldMenuItems docsOptions;
	final DocumentMenuBuilder docsOwner;

	DocsMenuListener(DocumentMenuBuilder docsOwner, Menu menu, DocumentMenuItems docsPanel, FieldMenuItems docsOptions) {
		this.docsOwner = docsOwner;
		this.menu = menu;
		this.docsPanel = docsPanel;
		this.docsOptions = docsOptions;
	}

	@Override
	public void menuShown(MenuEvent event) {
		MenuItems.setItemsEnabled(menu, true, new MenuItem[0]);

		DocsPanel document = docsOwner.getCurrentDocument();
		// With no current document these defaults apply: a new CollectionFeatures(true) and no id
		// support.
		CollectionFeatures collectionFeatures = new CollectionFeatures(true);
		boolean supportsId = false;

		if (document != null) {
			collectionFeatures = document.getFeatures();
			supportsId = document.hasId();
		}
		docsOwner.updateDocumentMenuState(docsPanel, docsOptions, collectionFeatures, supportsId);
	}

	@Override
	public void menuHidden(MenuEvent event) {
		MenuItems.restoreItems(menu);
	}
}
