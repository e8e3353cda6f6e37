package t3.eldanex.gui.bookmarks;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import app.eldanex.gui.AppWindow;
import t3.eldanex.gui.aggregation.editor.AggregationItem;
import t3.eldanex.gui.querybuilder.ScriptBookmark;
import t3.eldanex.gui.saved.QueryContext;
import t3.eldanex.gui.sql.SqlBookmark;
import t3.utils.connlist.CollectionNode;
import t3.utils.connlist.ColorableItem;
import t3.utils.connlist.ConnectionTreeNode;
import t3.utils.connlist.RevealTarget;
import t3.utils.connlist.TreeContentProvider;
import t3.utils.connlist.ViewNode;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;

/**
 * <p>A dialog that opens a saved query (bookmark) on a target the user picks in a tree of the open
 * connections: a find query or aggregation in a collection tab, an aggregation in the Aggregation
 * Editor, a script in IntelliShell, an SQL query in the SQL tab. Subclasses open the query where
 * its kind belongs; a target that does not fit the kind gets {@link #showOpenError()}.
 *
 * <p>Its size and place are kept under the settings key.
 */
public abstract class BaseDialog extends t3.utils.gui.connection.BaseDialog {

	/** The saved query to open. */
	protected final QueryContext item;
	protected final AppWindow appWindow;
	private final String helpContext;
	private TreeViewer targetViewer;

	protected BaseDialog(Shell parentShell, String settingsKey, boolean sharedSettings, String helpContext,
			QueryContext item, Shell parentWindow) {
		// A given parent window takes precedence over the parent shell.
		super(parentWindow != null ? parentWindow : parentShell, settingsKey, sharedSettings);
		this.item = item;
		this.helpContext = helpContext;
		// Can be null. openConnections checks for that and then gives an empty tree.
		this.appWindow = AppWindow.getInstance();
	}

	/** The text of the button that opens the query. */
	protected abstract String getOpenButtonText();

	/** Tells the user that the selected target does not fit the query. */
	protected abstract void showOpenError();

	/** Opens a find query or aggregation in a collection (or view) tab of the selected target. */
	protected abstract void openInTab();

	protected abstract void openInIntelliShell();

	protected abstract void openAggregationEditor();

	protected abstract void openSqlTab();

	protected void setSize(int width, int height) {
		setPreferredSize(width, height);
	}

	/** The help page of the query's kind, for the dialog's help. */
	public String getHelpContext() {
		return helpContext;
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		area.setLayout(GridLayoutBuilder.create().build());
		Label label = new Label(area, SWT.WRAP);
		// For example: Select the target to open the aggregation "Sales" on:
		label.setText(String.format("Select the target to open the %s \"%s\" on:", item.getTypeName(), item.getName()));
		label.setLayoutData(GridDataBuilder.fillDefaults().grab(true, false).build());

		targetViewer = new TreeViewer(area, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		targetViewer.getTree().setLayoutData(GridDataBuilder.fillDefaults().grab(true, true).build());
		// Built with FLAG_VIEWS. openSelected accepts a view as a target as well as a collection.
		targetViewer.setContentProvider(new TreeContentProvider(targetViewer, TreeContentProvider.FLAG_VIEWS));
		targetViewer.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				// An element that is not an item is shown by its string form.
				return element instanceof ColorableItem node ? node.getName() : String.valueOf(element);
			}
		});
		// Expanding a node selects it when nothing is selected yet; see onExpand.
		targetViewer.addTreeListener(new TreeExpandListener(this));
		targetViewer.addDoubleClickListener(e -> {
			// Only a RevealTarget node opens on double-click. Other nodes do nothing here.
			if (getSelectedItem() instanceof RevealTarget) {
				openSelected();
			}
		});
		targetViewer.setInput(openConnections());
		return area;
	}

	/** The open connections of the main window, each as a new node of this tree. */
	private List<ColorableItem> openConnections() {
		List<ColorableItem> nodes = new ArrayList<>();
		if (appWindow != null && appWindow.getMongoApp() != null) {
			for (ConnectionTreeNode node : appWindow.getMongoApp().getConnectionNodes()) {
				// Each connection gets a new node rather than the main window's own node.
				nodes.add(new ConnectionTreeNode(node.getConnection()));
			}
		}
		return nodes;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, getOpenButtonText(), true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected void okPressed() {
		// The dialog is not closed here, since super.okPressed is never called. Closing, if any,
		// is left to the open methods.
		openSelected();
	}

	/**
	 * Opens the query on the selected target where its kind belongs: a script in IntelliShell (any
	 * node of a connection), an SQL query in the SQL tab, an aggregation in the Aggregation Editor and
	 * a find query in a collection tab (both on a collection or view).
	 */
	protected void openSelected() {
		ColorableItem target = getSelectedItem();
		// Having nothing selected is treated like a target that does not fit.
		if (target == null) {
			showOpenError();
			return;
		}
		// Scripts and SQL queries open on any node. Their checks come before the collection check,
		// so reordering these branches would refuse them on a connection or database node.
		if (item instanceof ScriptBookmark) {
			openInIntelliShell();
		} else if (item instanceof SqlBookmark) {
			openSqlTab();
		} else if (!(target instanceof CollectionNode || target instanceof ViewNode)) {
			showOpenError();
		} else if (item instanceof AggregationItem) {
			openAggregationEditor();
		} else {
			openInTab();
		}
	}

	/** The target selected in the tree; null for none. */
	protected ColorableItem getSelectedItem() {
		// The tree does not exist until the dialog area is created.
		if (targetViewer == null) {
			return null;
		}
		Object selected = targetViewer.getStructuredSelection().getFirstElement();
		// A selection that is not an item counts as none.
		return selected instanceof ColorableItem node ? node : null;
	}

	/** Selects the node the user opened, so that the query opens on it unless he picks another. */
	void onExpand(Object element) {
		// Only the first expansion selects a node. An existing selection is kept.
		if (getSelectedItem() == null && element instanceof ColorableItem) {
			targetViewer.setSelection(new org.eclipse.jface.viewers.StructuredSelection(element));
		}
	}
}
