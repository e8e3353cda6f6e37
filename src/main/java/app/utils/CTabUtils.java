/*
 * Closes, lists and labels the tabs of an SWT CTabFolder. Every closing method except
 * disposeClosableTabs goes through closeTabItems, which handles only tabs that show a close
 * button. Before such a tab is disposed, an ApplyPlanner control is asked to prepare the close
 * with one shared SavePromptOptions object, and it can stop the whole operation.
 * disposeClosableTabs disposes tabs without that step, and the tooltip methods build multi-line
 * StyledString tooltips.
 */
package app.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Control;

import t3.utils.swt.tabs.TabItem;

public final class CTabUtils {

	public static boolean closeAllTabs(CTabFolder f) {
		return closeTabs(f.getItems());
	}

	public static boolean closeTabs(CTabItem[] items) {
		return closeTabItems(Arrays.asList(items));
	}

	public static boolean closeTabItems(Collection<CTabItem> tabItems) {
		// Tabs without a close button are skipped silently, so closeTab on a non-closable tab does
		// nothing.
		List<CTabItem> tabs = tabItems.stream().filter(CTabItem::getShowClose).toList();
		final SavePromptOptions options = new SavePromptOptions();
		options.count = (int) tabs.stream()
			.filter(item -> item.getControl() instanceof ApplyPlanner)
			.count();
		options.multiple = options.count > 1;
		for (CTabItem item : tabs) {
			if (item.getControl() instanceof ApplyPlanner) {
				// Before each prompt the count is reset to the listed tabs still undisposed; with
				// three listed tabs, the second prompt sees 2 once the first is gone.
				options.count = (int) tabs.stream()
					 .filter(item1 -> !item1.isDisposed())
					 .count();
				options.multiple = options.count > 1;
				((ApplyPlanner)item.getControl()).prepareClose(options);
				// A cancel returns at once, so this tab and every later tab in the list stay open
				// while earlier ones are already disposed.
				if (options.cancelled)
					return false;
			}
			item.dispose();
		}
		return true;
	}
	public static void closeTab(CTabItem ptabItem) {
		closeTabItems(Collections.singletonList(ptabItem));
	}

	public static void closeOtherTabs(CTabItem ptabItem) {
		closeTabItems(Arrays.stream(ptabItem.getParent().getItems())
				.filter(CTabItem::getShowClose)
				.filter(item -> item != ptabItem)
				.collect(Collectors.toList()));
	}

	public static void closeTabsBefore(CTabItem tabItem) {
		closeTabItems(tabsBefore(tabItem));
	}

	public static void closeTabsAfter(CTabItem tabItem) {
		closeTabItems(tabsAfter(tabItem));
	}

	public static boolean canCloseTab(CTabItem tabItem) {
		Control control = tabItem.getControl();
		if (control instanceof ApplyPlanner loadedControl)
			return loadedControl.canClose();
		return true;
	}

	/**
	 * Lists closable tabs to the right of the given tab in folder order; it throws if the tab is
	 * not showing.
	 */
	public static List<CTabItem> tabsAfter(CTabItem tabItem) {
		if (!tabItem.isShowing())
			throw new IllegalArgumentException("tab should be visible");
		List<CTabItem> tabs = new ArrayList<>();
		CTabFolder folder = tabItem.getParent();
		for (int i = folder.indexOf(tabItem) + 1; i < folder.getItemCount(); i++)
			if (folder.getItem(i).getShowClose())
				tabs.add(folder.getItem(i));

		return tabs;
	}

	public static List<CTabItem> tabsBefore(CTabItem tabItem) {
		if (!tabItem.isShowing())
			throw new IllegalArgumentException("tab should be visible");
		List<CTabItem> tabs = new ArrayList<>();
		CTabFolder folder = tabItem.getParent();
		// Walks leftward, so the result is nearest tab first, the reverse of folder order.
		for (int i = folder.indexOf(tabItem) - 1; i >= 0; i--)
			if (folder.getItem(i).getShowClose())
				tabs.add(folder.getItem(i));

		return tabs;
	}

	/**
	 * Unlike closeTabItems, no ApplyPlanner is consulted here and nothing can cancel; a null
	 * folder is ignored.
	 */
	public static void disposeClosableTabs(CTabFolder tabFolder) {
		if (tabFolder == null) return;
		CTabItem[] tabItems = tabFolder.getItems();
		for (CTabItem item: tabItems) {
			if (item != null && !item.isDisposed() && item.getShowClose()) {
				item.dispose();
			}
		}
	}

	public static void setTabTooltip(TabItem tabElement, TabType tabType, StyledString database, StyledString collection) {
		setTabTooltipFull(tabElement, tabType, database, collection, null);
	}

	/**
	 * For example, GRID_FS with database "db" and collection "c" yields "GRIDFS", "Database: db"
	 * and "Bucket: c" on three lines.
	 */
	public static void setTabTooltipFull(TabItem tabElement, TabType tabType, StyledString database, StyledString collection, StyledString view) {
		// If any of these is null, no tooltip is set and the customization marker is not stored.
		if (tabElement == null || database == null || collection == null) {
			return;
		}

		String prefix = "";
		String collName = "Collection";
		boolean isView = false;

		switch (tabType) {
		case COLLECTION:
			prefix = "COLLECTION";
			break;
		case VIEW:
			prefix = "VIEW";
			isView = true;
			break;
		case GRID_FS:
			prefix = "GRIDFS";
			collName = "Bucket";
			break;
		case INDEX_MANAGER:
			prefix = "INDEX-MANAGER";
			break;
		case SQL:
			prefix = "SQL";
			break;
		case MAP_REDUCE:
			prefix = "Map-Reduce";
			break;
		case COLLECTION_HISTORY:
			prefix = "Collection History";
			break;
		// Other tab types keep an empty prefix, so the first tooltip line is blank.
		default:
		}

		// A VIEW tooltip needs the source name for its "On:" line; without it the tab is left
		// untouched.
		if (isView && view == null) {
			return;
		}

		tabElement.setData("isTooltipCustomized", true);
		StyledString prepared = isView
				? new StyledString(prefix)
				.append("\nDatabase: ").append(database)
				.append("\nView: ").append(collection)
				.append("\nOn: ").append(view)
				: new StyledString(prefix)
				.append("\nDatabase: ").append(database)
				.append("\n" + collName + ": ").append(collection);
		tabElement.setTooltip(prepared);
	}
}
