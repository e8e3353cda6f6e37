/*
 * Holds the target collection of a query or script and shows it in a TargetPanel row. A target can
 * come from TargetDialog through chooseTarget, or from a single collection node in the connection
 * tree through onImportSourceSelected. The menu item can clear it. Every change goes through
 * setTarget, which updates the panel action, and changing the target type also clears the target.
 */
package t3.eldanex.gui.bookmarks;

import java.util.List;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import app.eldanex.gui.ComponentAction;
import app.eldanex.gui.SourceTargetRow;
import t3.eldanex.gui.model2.CollectionOnConnection;
import t3.eldanex.gui.saved.QueryContext;
import t3.share.QueryType;
import t3.share.SharedItem;
import t3.utils.connlist.CollectionNode;
import t3.utils.connlist.ColorableItem;
import app.utils.connman.MongoServerConnection;
import app.utils.connman.MongoConnectionManager;
import t3.utils.gui.connection.MessageDialogs;
import t3.utils.swt.SwtUtils;

/**
 * Panel for selecting the target collection of a query or a script.
 *
 */
public class QueryTargetSelector
{
	private final SourceTargetRow targetPanel;
	private QueryType targetType;
	private QueryContext context;
	private MenuItem targetMenuItem;

	/**
	 * Starts as an all-null target, which getTargetLabel shows as the prompt "Select target
	 * collection".
	 */
	private CollectionOnConnection target = new CollectionOnConnection(null, null, null);

	public QueryTargetSelector(Composite parent, QueryContext ctx) {
		targetPanel = new TargetPanel(this, parent, ComponentAction.SELECT_TARGET,
			this::getTargetLabel, this::chooseTarget,
			null, null, null, this::onImportSourceSelected,
			false, false, true);
		// Must run after the panel is created, because setTargetType clears the target through
		// setTarget, which calls targetPanel.setAction; context is still null at this point.
		setTargetType(QueryType.QUERY);
		context = ctx;
	}

	public void setTargetType(QueryType type) {
		this.targetType = type;
		// targetMenuItem exists only after createMenuItem, so its text is updated only while it is
		// usable.
		if (SwtUtils.isUsable(targetMenuItem))
			targetMenuItem.setText(targetType == QueryType.SCRIPT ? "Remove script target" :"Remove query target");
		setTarget(null);
	}

	protected void createMenuItem(Menu menu) {
		targetMenuItem = new MenuItem(menu, SWT.NONE);
		targetMenuItem.setText(this.targetType == QueryType.SCRIPT ? "Remove script target" : "Remove query target");
		targetMenuItem.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> setTarget(null)));
	}

	private StyledString getTargetLabel() {
		// A server id gives a path label: for example, server Prod, database sales and collection
		// orders render as "Prod > sales > orders". An unknown server id shows "Connection not
		// available" in place of the name, and the path stops at the first null part.
		if (target.getServerId() != null) {
			SharedItem server = MongoConnectionManager.getInstance().getServerRegistry().findServer(target.getServerId());
			StyledString ss;
			if (server == null) {
				ss = new StyledString("Connection not available");
			} else {
				ss = new StyledString(server.getName());
			}
			if (target.getDatabaseName() != null) {
				ss.append(" > ");
				ss.append(target.getDatabaseName());
				if (target.getCollectionName() != null) {
					ss.append(" > ");
					ss.append(target.getCollectionName());
				}
			}
			return ss;
		} else {
			return new StyledString("Select target collection");
		}
	}

	private void chooseTarget() {
		TargetDialog targetDialog = new TargetDialog(targetPanel.getShell(), targetType, context, target);
		int rc = targetDialog.open();
		// Cancelling TargetDialog or closing it without OK keeps the current target.
		if (rc != Window.OK) {
			return;
		}
		setTarget(targetDialog.getResult());
	}

	/**
	 * Sets the target from the item selected in the connection tree.
	 *
	 * @param sources The list of selected items in the connection panel
	 */
	private void onImportSourceSelected(List<ColorableItem> sources) {
		// Zero or several selected items are ignored without a message, while a single node that
		// is not a collection gets a warning.
		if (sources.size() != 1)
			return;
		ColorableItem item = sources.get(0);
		if (item instanceof CollectionNode) {
			CollectionNode colNode = (CollectionNode) item;
			MongoServerConnection conn = colNode.getConnection();
			String collectionName = colNode.getCollectionName();
			String path = item.getName();
			// The target is built from the connection's server id, the node's collection name and
			// the node's tree name.
			setTarget(new CollectionOnConnection(conn.getServer().getId(), collectionName, path));
		} else {
			MessageDialogs.showWarning(targetPanel.getShell(), "Invalid Import Source",
				"Selected source must be a collection node");
		}
	}

	public void setTarget(CollectionOnConnection target) {
		// A null target, or one without a server id, is replaced by an empty target, so getTarget
		// never returns null.
		if (target == null || target.getServerId() == null) {
			this.target = new CollectionOnConnection();
			targetPanel.setAction(ComponentAction.SELECT_TARGET);
		} else {
			this.target = target;
			targetPanel.setAction(ComponentAction.CHANGE_TARGET);
		}
		// The panel ends with the action that the stored target reports, applied after the branch
		// above.
		targetPanel.setAction(this.target.getComponentAction());
	}

	public CollectionOnConnection getTarget() {
		return target;
	}
}
