/*
 * Shows the files of one GridFS bucket in a table and carries out file actions on them. The
 * constructor builds a toolbar and a five-column table. refresh reads every file record of the
 * bucket, keeps the records in files and rebuilds the rows. Each row holds its GridFSFile as data,
 * so the actions read the selection back from the table. Actions that change the bucket call
 * refresh afterwards, so the table follows the server. getToolState tells the menu which actions
 * the selection and connection allow, and getState and State save and rebuild the tab from its
 * connection id, database and bucket name.
 */
package t3.eldanex.gui.gridfs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.pmw.tinylog.Logger;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.gridfs.GridFSBucket;
import com.mongodb.client.gridfs.GridFSBuckets;
import com.mongodb.client.gridfs.model.GridFSFile;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;

import app.eldanex.gui.AppWindow;
import app.utils.connman.MongoServerConnection;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.state.CompositeBase;
import t3.utils.state.CompositeKind;
import t3.utils.state.Restorable;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.tabs.ConnectionInfo;
import t3.utils.swt.tabs.DTabFolder;
import t3.utils.swt.tabs.TabItem;

/**
 * The GridFS tab: the files of one bucket of a database (name, size, upload date, content type),
 * read through the driver's GridFS API, with the file actions of the GridFS menu: view, rename,
 * edit metadata, save to disk, remove and add files.
 */
public class GridFsTab extends ConnectionInfo {

	/** Files above this size are not shown as text by View File; they can be saved to disk. */
	private static final long VIEW_LIMIT = 1024 * 1024;

	/**
	 * The item that holds this tab; open and updateTitle do nothing when it is null or disposed.
	 */
	private final TabItem tabItem;
	private final Table table;
	/**
	 * The file records from the last successful refresh. They are replaced only after the server
	 * read succeeds, so a failed read leaves the previous list and rows in place.
	 */
	private final List<GridFSFile> files = new ArrayList<>();
	/**
	 * Not final: the setters change the database and bucket names, and every action builds its
	 * bucket from the current values.
	 */
	private String databaseName;
	private String bucketName;

	/** The saved state of a GridFS tab: its connection, database and bucket. */
	public static class State extends CompositeBase {

		/**
		 * An empty state, which getState fills.
		 */
		public State() {
		}

		/**
		 * Rebuilds the state from a stored map.
		 */
		State(Map map) {
			super(map);
		}

		@Override
		public String getType() {
			// The type name stored with the saved state.
			return "GridFsTab";
		}

		@Override
		public Restorable createRestorable(CompositeKind kind) {
			// Rebuilds through the state constructor, which takes the folder and tab item from the
			// kind.
			return new GridFsTab(this, kind);
		}
	}

	/** Opens the tab for the bucket of the database in the tab item; {@link #open()} lists its files. */
	public static GridFsTab create(DTabFolder folder, AppWindow appWindow, MongoServerConnection connection, String databaseName,
			String bucketName, TabItem tabItem) {
		GridFsTab tab = new GridFsTab(folder, tabItem, connection, databaseName, bucketName);
		// Nothing here calls refresh, so the table stays empty until refresh runs.
		tab.onCreated();
		tabItem.setControl(tab);
		return tab;
	}

	GridFsTab(DTabFolder folder, TabItem tabItem, MongoServerConnection connection, String databaseName, String bucketName) {
		// The connection is null when the tab is rebuilt from saved state.
		super(folder, SWT.NONE, connection);
		this.tabItem = tabItem;
		this.databaseName = databaseName;
		this.bucketName = bucketName;
		// Zero margins and spacing let the toolbar and table reach the edges of the tab.
		setLayout(GridLayoutBuilder.create().margins(0, 0).spacing(0, 0).build());

		ToolBar toolBar = new ToolBar(this, SWT.FLAT | SWT.RIGHT);
		toolBar.setLayoutData(GridDataBuilder.create().fill(true, false).build());
		// The toolbar buttons call the same methods as the menu, and those methods return early on
		// an empty selection or a cancelled dialog.
		addTool(toolBar, "Refresh", IconKey.Refresh, this::refresh);
		addTool(toolBar, "Add File(s)", IconKey.Add, this::addFiles);
		addTool(toolBar, "Save To Disk", IconKey.Save, this::saveToDisk);
		addTool(toolBar, "Remove File(s)", IconKey.Remove, this::removeFiles);

		table = new Table(this, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		table.setLayoutData(GridDataBuilder.create().fill(true, true).build());
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		// This column order must match the text array built in refresh: name, length, upload date,
		// content type, _id.
		for (String column : new String[] { "File name", "Size (bytes)", "Upload date", "Content type", "_id" }) {
			TableColumn tc = new TableColumn(table, SWT.LEFT);
			tc.setText(column);
			// The file name column is 260 pixels wide and the others are 160.
			tc.setWidth(column.equals("File name") ? 260 : 160);
		}
		// A double-click or Enter on a row views the file; viewFile ignores anything other than
		// exactly one selected row.
		table.addListener(SWT.DefaultSelection, e -> viewFile());
		updateTitle();
	}

	/** Built back from its saved state; the files are listed once the connection is open again. */
	GridFsTab(State state, CompositeKind kind) {
		// Passes a null connection. The folder and tab item come from the kind under "parent" and
		// "tabItem", and the names come from the "database" and "bucket" keys that getState
		// writes.
		this((DTabFolder) kind.get("parent"), (TabItem) kind.get("tabItem"), null, (String) state.get("database"),
				(String) state.get("bucket"));
		prepareRestore();
		// The connection is restored from the saved state, and once it is available the callback
		// lists the files.
		restoreConnection(state, connection -> refresh());
	}

	private void addTool(ToolBar toolBar, String text, IconKey icon, Runnable action) {
		ToolItem item = new ToolItem(toolBar, SWT.PUSH);
		item.setText(text);
		item.setImage(IconRegistry.getImage(icon));
		// Each toolbar item runs its action on selection; the event is not used.
		item.addListener(SWT.Selection, e -> action.run());
	}

	public void setDatabaseName(String databaseName) {
		this.databaseName = databaseName;
		// Retitles the tab: bucket fs in database test gives "GridFS: fs (test)". The file list is
		// not read again.
		updateTitle();
	}

	public void setBucketName(String bucketName) {
		this.bucketName = bucketName;
		updateTitle();
	}

	@Override
	public String getDatabaseName() {
		return databaseName;
	}

	public String getBucketName() {
		return bucketName;
	}

	/** Shows the tab in its folder. */
	public void open() {
		if (tabItem != null && !tabItem.isDisposed()) {
			tabItem.getParent().setSelection(tabItem);
		}
	}

	private void updateTitle() {
		if (tabItem != null && !tabItem.isDisposed()) {
			tabItem.setText("GridFS: " + bucketName + " (" + databaseName + ")");
		}
	}

	private GridFSBucket bucket() {
		// Builds a new bucket handle on every call from the current names, so a changed database
		// or bucket name takes effect on the next action. It needs a non-null connection.
		return GridFSBuckets.create(getConnection().getDatabase(databaseName), bucketName);
	}

	/** Lists the bucket's files again. */
	public void refresh() {
		// Returns without a word when there is no connection yet, as in a restored tab, or once
		// the tab is disposed.
		if (getConnection() == null || isDisposed()) return;
		try {
			// Reads into a new list first, so a failing query leaves files untouched.
			List<GridFSFile> found = bucket().find().into(new ArrayList<>());
			files.clear();
			files.addAll(found);
		} catch (RuntimeException e) {
			showError("Refresh", e);
			return;
		}
		table.removeAll();
		DateFormat dates = DateFormat.getDateTimeInstance();
		for (GridFSFile file : files) {
			TableItem item = new TableItem(table, SWT.NONE);
			Document metadata = file.getMetadata();
			// The content type is read from the contentType field of the metadata; the cell is
			// blank when there is no metadata or no such field.
			Object contentType = metadata == null ? null : metadata.get("contentType");
			item.setText(new String[] { file.getFilename(), String.valueOf(file.getLength()),
					file.getUploadDate() == null ? "" : dates.format(file.getUploadDate()),
					contentType == null ? "" : contentType.toString(), String.valueOf(file.getId()) });
			// The row keeps its file record, which selectedFiles reads back.
			item.setData(file);
		}
	}

	private List<GridFSFile> selectedFiles() {
		List<GridFSFile> selected = new ArrayList<>();
		// Adds one entry per selected row, in the table's selection order.
		for (TableItem item : table.getSelection()) {
			selected.add((GridFSFile) item.getData());
		}
		return selected;
	}

	private GridFSFile singleSelection() {
		List<GridFSFile> selected = selectedFiles();
		// Null for no selection or for several rows, so the single-file actions do nothing then.
		return selected.size() == 1 ? selected.get(0) : null;
	}

	/** Which file actions the selection allows (the GridFS menu reads it when it opens). */
	public GridFsToolState getToolState() {
		GridFsToolState state = new GridFsToolState();
		// A disposed table counts as no selection, which leaves only Add File(s) able to be
		// enabled.
		int count = table.isDisposed() ? 0 : table.getSelectionCount();
		// Writing needs a connection that is not read-only. View and save need only a selection.
		boolean writable = !isReadOnly() && getConnection() != null;
		state.viewFileEnabled = count == 1;
		state.renameFileEnabled = count == 1 && writable;
		state.editMetaDataEnabled = count == 1 && writable;
		state.saveFileEnabled = count > 0;
		state.removeFileEnabled = count > 0 && writable;
		state.addFileEnabled = writable;
		return state;
	}

	/** Shows the selected file as text; larger files are to be saved to disk instead. */
	public void viewFile() {
		GridFSFile file = singleSelection();
		if (file == null) return;
		// VIEW_LIMIT is 1,048,576 bytes, so a file of exactly that length is still shown.
		if (file.getLength() > VIEW_LIMIT) {
			MessageDialog.openInformation(getShell(), "View File",
					"The file is larger than 1 MB. Please save it to disk to open it.");
			return;
		}
		try (InputStream in = bucket().openDownloadStream(file.getId())) {
			// The whole content is decoded as UTF-8, and bytes that are not valid UTF-8 become
			// replacement characters.
			String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			MessageDialog.openInformation(getShell(), file.getFilename(), text);
		} catch (Exception e) {
			// Catches Exception so that an IOException from reading or closing the stream also
			// reaches the dialog.
			showError("View File", e);
		}
	}

	public void renameFile() {
		GridFSFile file = singleSelection();
		if (file == null) return;
		InputDialog dialog = new InputDialog(getShell(), "Rename File", "New file name:", file.getFilename(),
				text -> text == null || text.isBlank() ? "The name must not be empty." : null);
		if (dialog.open() != Window.OK) return;
		try {
			// Renames by id, so other files with the same old name keep it.
			bucket().rename(file.getId(), dialog.getValue());
			refresh();
		} catch (RuntimeException e) {
			showError("Rename File", e);
		}
	}

	/** Edits the file's metadata as JSON. */
	public void editMetadata() {
		GridFSFile file = singleSelection();
		if (file == null) return;
		// A file without metadata starts from an empty document.
		String json = file.getMetadata() == null ? "{}" : file.getMetadata().toJson();
		// The validator parses the text on every edit and keeps OK disabled until the text is a
		// JSON document.
		InputDialog dialog = new InputDialog(getShell(), "Edit Metadata", "Metadata (JSON):", json, text -> {
			try {
				Document.parse(text);
				return null;
			} catch (RuntimeException e) {
				return "Not a valid JSON document.";
			}
		});
		if (dialog.open() != Window.OK) return;
		try {
			// The files collection of the bucket is named bucketName + ".files", for example
			// fs.files, and the file is matched there by _id.
			MongoCollection<Document> filesCollection = getConnection().getDatabase(databaseName)
					.getCollection(bucketName + ".files");
			// Replaces the whole metadata field with the parsed document, so keys removed in the
			// dialog are gone.
			filesCollection.updateOne(Filters.eq("_id", file.getId()), Updates.set("metadata", Document.parse(dialog.getValue())));
			refresh();
		} catch (RuntimeException e) {
			showError("Edit Metadata", e);
		}
	}

	/** Saves the selected file (asking for its name), or several into a folder. */
	public void saveToDisk() {
		List<GridFSFile> selected = selectedFiles();
		if (selected.isEmpty()) return;
		File folder;
		// For one file, the save dialog proposes the last path element of its GridFS name:
		// reports/a.csv gives a.csv.
		if (selected.size() == 1) {
			FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
			dialog.setText("Save To Disk");
			dialog.setFileName(new File(selected.get(0).getFilename()).getName());
			// Makes the dialog ask before it replaces an existing file.
			dialog.setOverwrite(true);
			String path = dialog.open();
			// Null means the dialog was cancelled.
			if (path == null) return;
			save(selected.get(0), new File(path));
			return;
		}
		DirectoryDialog dialog = new DirectoryDialog(getShell());
		dialog.setText("Save To Disk");
		String path = dialog.open();
		if (path == null) return;
		folder = new File(path);
		for (GridFSFile file : selected) {
			// Several files go into one folder under the last element of their names, so names
			// that end alike are written to the same file, the later one last. The loop stops at
			// the first failed save.
			if (!save(file, new File(folder, new File(file.getFilename()).getName()))) return;
		}
	}

	/**
	 * Streams the content into the target, creating or truncating it. After a failure it shows the
	 * error and returns false so saveToDisk can stop.
	 */
	private boolean save(GridFSFile file, File target) {
		try (OutputStream out = new FileOutputStream(target)) {
			bucket().downloadToStream(file.getId(), out);
			return true;
		} catch (Exception e) {
			showError("Save To Disk", e);
			return false;
		}
	}

	public void removeFiles() {
		List<GridFSFile> selected = selectedFiles();
		if (selected.isEmpty()) return;
		// The confirmation names the single file or gives the count, for example "3 files".
		String what = selected.size() == 1 ? "the file \"" + selected.get(0).getFilename() + "\"" : selected.size() + " files";
		if (!MessageDialog.openConfirm(getShell(), "Remove File(s)", "Do you want to remove " + what + " from the bucket?")) return;
		try {
			// Deletes the files one at a time. A failure ends the loop: the earlier files stay
			// deleted and the later ones stay in place.
			for (GridFSFile file : selected) {
				bucket().delete(file.getId());
			}
		} catch (RuntimeException e) {
			showError("Remove File(s)", e);
		}
		// Runs after a failure too, so the table shows which files were removed.
		refresh();
	}

	public void addFiles() {
		FileDialog dialog = new FileDialog(getShell(), SWT.OPEN | SWT.MULTI);
		dialog.setText("Add File(s)");
		// Null means the dialog was cancelled.
		if (dialog.open() == null) return;
		for (String name : dialog.getFileNames()) {
			// getFileNames gives bare names, so each one is joined to the dialog's folder.
			File file = new File(dialog.getFilterPath(), name);
			try (InputStream in = new FileInputStream(file)) {
				// The file is stored under the local file's name without its folder. No metadata
				// is written, so its content type cell stays blank.
				ObjectId id = bucket().uploadFromStream(file.getName(), in);
				Logger.debug("Added {} to GridFS bucket {} as {}", file, bucketName, id);
			} catch (Exception e) {
				showError("Add File(s)", e);
				// Stops at the first failure; the files uploaded before it remain and the refresh
				// shows them.
				break;
			}
		}
		refresh();
	}

	private void showError(String title, Exception e) {
		Logger.warn(e, "GridFS: {} failed", title);
		// String.valueOf shows a null message as "null" instead of failing.
		MessageDialog.openError(getShell(), title, String.valueOf(e.getMessage()));
	}

	@Override
	public CompositeBase getState() {
		State state = new State();
		UUID id = getConnectionUuid();
		// A tab without a connection stores a null id.
		state.put("connectionId", id == null ? null : id.toString());
		state.put("database", databaseName);
		state.put("bucket", bucketName);
		return state;
	}
}
