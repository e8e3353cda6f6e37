package app.utils.docsview;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import t3.utils.actions.MenuAction;
import t3.utils.gui.ActionMenuItem;
import t3.utils.keys.KeyBindings;

/**
 * The context menu items of a documents view that shows documents rather than edits them: view a
 * document, copy a value, field or path, expand and collapse, and export.
 */
public final class DocsMenuBuilder {

	private DocsMenuBuilder() {
	}

	/**
	 * Adds the items the features of the selection allow; with withEditItems also "Edit Document".
	 * Returns whether any item was added.
	 */
	public static boolean buildDocumentMenu(DocsPanel panel, Menu menu, CollectionFeatures features, boolean withEditItems) {
		// added records whether an earlier group put items in the menu, so a separator goes only
		// between groups and never at the top.
		boolean added = false;
		if (features.isViewJson()) {
			add(menu, "&View Document...", MenuAction.MAIN_MENU_DOCUMENT_VIEW_DOCUMENT, panel::viewDocument);
			added = true;
		}
		if (withEditItems && features.isEditJson()) {
			add(menu, "&Edit Document...", null, panel::editDocument);
			added = true;
		}
		// One group serves both single and multiple value copies, and its three copy items are
		// always added together.
		if (features.isCopyValue() || features.isCopyMultipleValues()) {
			addSeparatorIf(menu, added);
			add(menu, "Copy &Value", MenuAction.MAIN_MENU_EDIT_COPY_VALUE, () -> panel.copy(ClipboardField.VALUE));
			add(menu, "Copy &Field", MenuAction.MAIN_MENU_EDIT_COPY_FIELD, () -> panel.copy(ClipboardField.FIELD));
			add(menu, "Copy &Path", MenuAction.MAIN_MENU_EDIT_COPY_PATH, () -> panel.copy(ClipboardField.FIELD_PATH));
			added = true;
		}
		if (features.isExpand() || features.isCollapse()) {
			addSeparatorIf(menu, added);
			// Both items appear when either is possible, and the one the selection does not allow
			// is shown disabled.
			add(menu, "E&xpand All", null, panel::expandAllFields).setEnabled(features.isExpand());
			add(menu, "C&ollapse All", null, panel::collapseAllFields).setEnabled(features.isCollapse());
			added = true;
		}
		return added;
	}

	public static void addSeparatorIf(Menu menu, boolean separatorNeeded) {
		if (separatorNeeded) {
			new MenuItem(menu, SWT.SEPARATOR);
		}
	}

	/** "Export Documents..." at the end of the menu; expandable views export what they show. */
	public static void addExportItem(Menu menu, ToolbarController owner, boolean expandable, boolean separatorNeeded) {
		addSeparatorIf(menu, separatorNeeded);
		add(menu, expandable ? "E&xport Shown Values..." : "E&xport Documents...", null, owner::exportDocuments);
	}

	private static MenuItem add(Menu menu, String text, MenuAction action, Runnable command) {
		MenuItem item = new ActionMenuItem(menu, SWT.PUSH);
		item.setText(text);
		// A null action leaves the item without a key binding, as for Edit Document and the expand
		// and collapse items.
		if (action != null) {
			KeyBindings.bind(item, action);
		}
		item.addListener(SWT.Selection, e -> command.run());
		return item;
	}
}
