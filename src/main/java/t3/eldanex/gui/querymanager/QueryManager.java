package t3.eldanex.gui.querymanager;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import t3.eldanex.gui.bookmarks.ReloadListener;
import t3.eldanex.gui.saved.BookmarkStore;
import t3.eldanex.gui.saved.QueryContext;
import t3.sharing.folders.SharedFolder;
import t3.sharing.folders.SharedFoldersService;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.state.CompositeBase;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.tabs.DTabFolder;
import t3.utils.swt.tabs.TabContent;

/**
 * The Query Manager tab: the saved queries (queries, aggregations, scripts, SQL queries) in their
 * folders, with their kind and when they were last changed; they can be renamed and deleted here.
 * It follows the changes of the saved queries. There is one Query Manager at a time.
 */
public class QueryManager extends TabContent {

	private final Tree tree;
	/** Whether Team Sharing is on: the shared folders are listed below the user's own queries. */
	private boolean collabEnabled;
	/**
	 * The refresh is queued on the display thread rather than run inside the store's notification.
	 */
	private final Runnable storeListener = () -> getDisplay().asyncExec(this::refreshContent);

	public static QueryManager create(DTabFolder folder) {
		return new QueryManager(folder);
	}

	QueryManager(DTabFolder folder) {
		super(folder, SWT.NONE);
		setTabName("Query Manager");
		setLayout(GridLayoutBuilder.create().margins(0, 0).spacing(0, 0).build());
		ToolBar toolBar = new ToolBar(this, SWT.FLAT | SWT.RIGHT);
		toolBar.setLayoutData(GridDataBuilder.create().fill(true, false).build());
		tool(toolBar, "Refresh", IconKey.Refresh).addSelectionListener(new ReloadListener(this));
		tool(toolBar, "Rename", IconKey.Edit, this::renameSelected);
		tool(toolBar, "Delete", IconKey.Remove, this::deleteSelected);
		tree = new Tree(this, SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL);
		tree.setLayoutData(GridDataBuilder.create().fill(true, true).build());
		tree.setHeaderVisible(true);
		for (String column : new String[] { "Name", "Kind", "Changed" }) {
			TreeColumn tc = new TreeColumn(tree, SWT.LEFT);
			tc.setText(column);
			// The name column is 300 pixels wide, the others 160.
			tc.setWidth(column.equals("Name") ? 300 : 160);
		}
		BookmarkStore.addListener(storeListener);
		// Removed on dispose, so a closed Query Manager is neither refreshed nor kept by the
		// store.
		addDisposeListener(e -> BookmarkStore.removeListener(storeListener));
		// Filled once here; later changes arrive through storeListener.
		refreshContent();
	}

	private static void tool(ToolBar toolBar, String text, IconKey icon, Runnable action) {
		tool(toolBar, text, icon).addListener(SWT.Selection, e -> action.run());
	}

	private static ToolItem tool(ToolBar toolBar, String text, IconKey icon) {
		ToolItem item = new ToolItem(toolBar, SWT.PUSH);
		item.setText(text);
		item.setImage(IconRegistry.getImage(icon));
		return item;
	}

	/** Reads the saved queries again. */
	public void refreshContent() {
		// A queued refresh may arrive after the tab was closed.
		if (isDisposed()) return;
		tree.removeAll();
		Map<UUID, TreeItem> folders = new HashMap<>();
		// Dates in the default locale's date and time style.
		DateFormat dates = DateFormat.getDateTimeInstance();
		// Folders first, so that their items find them; items of a missing folder go to the top.
		java.util.List<QueryContext> all = BookmarkStore.getAll();
		// Two passes over one list: folders first, then queries, so each query's folder row exists
		// before it is placed. A folder whose parent folder comes later in the list lands at the
		// top as well.
		for (boolean folderPass : new boolean[] { true, false }) {
			for (QueryContext item : all) {
				if (item.isFolder() != folderPass) continue;
				TreeItem parent = item.getParentId() == null ? null : folders.get(item.getParentId());
				TreeItem row = parent == null ? new TreeItem(tree, SWT.NONE) : new TreeItem(parent, SWT.NONE);
				row.setText(new String[] { item.getName(), item.isFolder() ? "folder" : item.getTypeName(),
						dates.format(Date.from(item.getModified())) });
				row.setImage(IconRegistry.getImage(item.getIcon()));
				row.setData(item);
				// Only folders are remembered as parents.
				if (item.isFolder()) folders.put(item.getId(), row);
			}
		}
		// Shared folders come after all own items, at the top level, with no data, so selecting
		// one gives nothing to rename or delete.
		if (collabEnabled) {
			addSharedFolders();
		}
	}

	/** Lists the user's shared folders too (Team Sharing on), or only his own queries. */
	public void setCollabEnabled(boolean enabled) {
		collabEnabled = enabled;
		refreshContent();
	}

	private void addSharedFolders() {
		for (SharedFolder folder : SharedFoldersService.INSTANCE.getSharedFolders()) {
			TreeItem row = new TreeItem(tree, SWT.NONE);
			// Example: a folder with 3 shared resources shows "shared folder (3)" and an empty
			// change date.
			row.setText(new String[] { folder.getName(), "shared folder (" + folder.getSharedResourceIds().size() + ")", "" });
			row.setImage(IconRegistry.getImage(IconKey.TeamSharingFolder));
		}
	}

	private QueryContext selected() {
		TreeItem[] selection = tree.getSelection();
		// Only the first selected row counts; a row without a QueryContext, such as a shared
		// folder, gives null.
		return selection.length == 0 || !(selection[0].getData() instanceof QueryContext item) ? null : item;
	}

	private void renameSelected() {
		QueryContext item = selected();
		if (item == null) return;
		InputDialog dialog = new InputDialog(getShell(), "Rename", "New name:", item.getName(),
				text -> text == null || text.isBlank() ? "The name must not be empty." : null);
		if (dialog.open() != Window.OK) return;
		// Stored trimmed; the check above ensures something is left.
		item.setName(dialog.getValue().trim());
		BookmarkStore.save(item, true);
		// Redrawn at once, without waiting for the store's notification.
		refreshContent();
	}

	private void deleteSelected() {
		QueryContext item = selected();
		if (item == null) return;
		// For a folder the question names its whole content too.
		String what = item.isFolder() ? "the folder \"" + item.getName() + "\" and everything in it" : "\"" + item.getName() + "\"";
		if (!MessageDialog.openConfirm(getShell(), "Delete", "Do you want to delete " + what + "?")) return;
		BookmarkStore.delete(item);
		refreshContent();
	}

	@Override
	public boolean isSavedOnExit() {
		// The Query Manager is not saved on exit, so it has no state to give.
		return false;
	}

	@Override
	public CompositeBase getState() {
		return null;
	}
}
