/*
 * A dialog that builds a new saved query from a name, a kind and a query text, and stores it only
 * when Save succeeds. createDialogArea makes the fields. okPressed checks the name, and createItem
 * turns the selected kind index into the matching item. The parent folder then picks one of three
 * places to save it: a file in a repository folder, the local store under a folder id, or a post
 * to the sharing server. The dialog closes only after a successful save; on a failure the user's
 * input stays.
 */
package t3.eldanex.gui.bookmarks;

import java.nio.file.Path;
import java.util.UUID;

import org.bson.Document;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import t3.eldanex.gui.aggregation.editor.AggregationItem;
import t3.eldanex.gui.querybuilder.ScriptBookmark;
import t3.eldanex.gui.saved.BookmarkStore;
import t3.eldanex.gui.saved.QueryContext;
import t3.eldanex.gui.sql.SqlBookmark;
import t3.share.resources.SharedResource;
import t3.sharing.client.ShareClient;
import t3.utils.gui.connection.MessageDialogs;
import t3.utils.query.QueryDefinition;
import t3.utils.queries.bookmarks.manager.ConnectionKind;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;

/**
 * Creates a saved query (a find query, an aggregation, an IntelliShell script or an SQL query) in
 * the given folder: one of the user's own, or a shared folder.
 */
public class NewBookmarkDialog extends Dialog {

	/**
	 * The order must match the indices in createItem: 0 is a find query, 1 an aggregation, 2 a
	 * script and 3 SQL, so reordering this array changes which kind gets created.
	 */
	private static final String[] KINDS = { "Find query", "Aggregation", "IntelliShell script", "SQL query" };

	/**
	 * The target folder; okPressed reads its content, object id and metadata id in that order to
	 * choose where to save.
	 */
	private final SharedResource parent;
	private Text name;
	private Combo kind;
	private Text text;

	public NewBookmarkDialog(Shell parentShell, SharedResource parent) {
		super(parentShell);
		this.parent = parent;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("New query");
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	@Override
	protected Control createDialogArea(Composite composite) {
		Composite area = (Composite) super.createDialogArea(composite);
		area.setLayout(GridLayoutBuilder.create().numColumns(2).build());
		new Label(area, SWT.NONE).setText("Name:");
		name = new Text(area, SWT.BORDER);
		name.setLayoutData(GridDataBuilder.fillDefaults().grab(true, false).build());
		new Label(area, SWT.NONE).setText("Kind:");
		kind = new Combo(area, SWT.READ_ONLY);
		kind.setItems(KINDS);
		// Starts on index 0, so a dialog left untouched creates a find query.
		kind.select(0);
		Label label = new Label(area, SWT.NONE);
		label.setText("Query:");
		label.setLayoutData(GridDataBuilder.fillDefaults().span(2, 1).build());
		text = new Text(area, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
		// The 480x200 hint sets the field's starting size; since it grabs both ways, it grows when
		// the resizable dialog grows.
		text.setLayoutData(GridDataBuilder.fillDefaults().grab(true, true).span(2, 1).hint(480, 200).build());
		return area;
	}

	private QueryContext createItem(String itemName, String itemText) {
		// Indices 1 to 3 pick the matching kind; 0, or any other index, gives a find query, whose
		// blank text becomes "{}" while other kinds keep their text as typed.
		QueryContext item = switch (kind.getSelectionIndex()) {
			case 1 -> new AggregationItem(itemName, itemText);
			case 2 -> new ScriptBookmark(itemName, itemText);
			case 3 -> new SqlBookmark(itemName, itemText);
			default -> new QueryDefinition(itemText.isBlank() ? "{}" : itemText);
		};
		// The find query constructor takes no name, so the name is set here for every kind.
		item.setName(itemName);
		return item;
	}

	@Override
	protected void okPressed() {
		// Trimmed before validation, so "  orders " is checked and saved as "orders".
		String itemName = name.getText().trim();
		String error = ConnectionKind.createValidator().isValid(itemName);
		// A non-null message means the name is rejected; the dialog stays open with the input
		// unchanged.
		if (error != null) {
			MessageDialogs.showWarning(getShell(), "Invalid name", error);
			return;
		}
		QueryContext item = createItem(itemName, text.getText());
		boolean saved;
		if (parent.getContent() instanceof Path file) {
			// a git repository's folder
			saved = BookmarkStore.save(file, item, false);
		} else if (parent.getObjectId() == null) {
			// A folder without an id saves the item with a null parent id.
			String folderId = parent.getMetadata().getId();
			// UUID.fromString throws IllegalArgumentException when the id is not in UUID form.
			item.setParentId(folderId == null ? null : UUID.fromString(folderId));
			saved = BookmarkStore.save(item, false);
		} else {
			// Posts the exported item to the folder's resources, with the folder id in hex; a null
			// reply counts as a failed save.
			saved = ShareClient.post("/folders/" + parent.getObjectId().toHexString() + "/resources",
					new Document(BookmarkStore.exportItem(item))) != null;
		}
		if (!saved) {
			MessageDialogs.showErrorDialog(getShell(), "Saving failed", "\"" + itemName + "\" could not be saved.");
			return;
		}
		// Reached only after a successful save; this closes the dialog with OK.
		super.okPressed();
	}
}
