/*
 * Builds the Compare and Sync tab. Two Side groups each pick an open connection, a database and a
 * collection; Add Comparison turns the chosen pair into a CompareRowBase, and Compare hands all
 * pairs to the ActionHandler as one DataCompareJob. The comparisons list and the table rows share
 * positions, with row i showing comparisons.get(i), so every add and remove changes both together.
 * When the tools integration is available, a table menu converts the same list into requests for
 * saving on a remote server.
 */
package t3.compare.ui;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.pmw.tinylog.Logger;

import app.lens.CompareRequest;
import app.lens.CompareTaskConverter;
import app.lens.ComparisonAdvisor;
import app.lens.LensService;
import app.utils.connman.MongoServerConnection;
import app.utils.connman.MongoConnectionManager;
import app.utils.connman.ConnectionSettings;
import t3.datacompare.gui.ActionHandler;
import t3.datacompare.gui.DataCompareJob;
import t3.datacompare.model.CompareRowBase;
import t3.datacompare.model.CompareSide;
import t3.utils.connlist.ColorableItem;
import t3.utils.connlist.RevealTarget;
import t3.menu.ServerMenus;
import t3.tasks.ui.RemoteSaveAction;
import t3.tasks.ui.RemoteSaveMenu;
import t3.utils.gui.connection.MessageDialogs;
import t3.utils.swt.tabs.DTabFolder;
import t3.utils.swt.tabs.TabContent;
import t3.utils.swt.tabs.TabItem;
import t3.utils.state.CompositeBase;

/**
 * The Compare and Sync tab: the pairs of collections to compare, each a source and a target
 * collection of an open connection. Compare opens one result tab per pair.
 */
public class ComparePanel extends TabContent {

	private final DTabFolder context;
	private final ActionHandler runner;
	/**
	 * Kept in the same order as the table's rows. The Compare button is enabled exactly when this
	 * list is not empty.
	 */
	private final List<CompareRowBase> comparisons = new ArrayList<>();
	private final Side source;
	private final Side target;
	private final Table table;
	private final Button compare;

	/**
	 * @param job         the comparisons to show at first, or null for none
	 * @param settings    the connection whose collections the source side shows at first, or null
	 * @param runner      opens the result tabs of a run
	 * @param selectedItem the tree item the tab was opened for (a collection preselects the source)
	 */
	public static ComparePanel create(DTabFolder context, TabItem tab, DataCompareJob job, ConnectionSettings settings,
			ActionHandler runner, ColorableItem selectedItem) {
		// The folder serves both as the parent widget and as the context that later supplies the
		// manager to the comparison run.
		ComparePanel panel = new ComparePanel(context, context, runner);
		// A selected tree item takes precedence over the settings. Without either, the source side
		// starts with no connection chosen.
		MongoServerConnection connection = selectedItem != null ? selectedItem.getConnection()
				: settings == null ? null : MongoConnectionManager.getInstance().getConnection(settings.getId());
		// Only a RevealTarget item carries a database and a collection name; any other item
		// preselects just its connection.
		String database = selectedItem instanceof RevealTarget item ? item.getDatabaseName() : null;
		String collection = selectedItem instanceof RevealTarget item ? item.getName() : null;
		// Nothing is preselected when the connection is not among the open connections the side
		// listed.
		panel.source.select(connection, database, collection);
		if (job != null) {
			job.getComparisons().forEach(panel::addComparison);
		}
		return panel;
	}

	ComparePanel(Composite parent, DTabFolder context, ActionHandler runner) {
		super(parent, SWT.NONE);
		this.context = context;
		this.runner = runner;
		// Two equal columns: the source and target groups sit side by side, while the button row
		// and the table span both columns.
		setLayout(new GridLayout(2, true));

		source = new Side(this, "Source");
		target = new Side(this, "Target");

		Composite buttons = new Composite(this, SWT.NONE);
		buttons.setLayout(new GridLayout(3, false));
		buttons.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		Button add = new Button(buttons, SWT.PUSH);
		add.setText("Add Comparison");
		add.addListener(SWT.Selection, e -> addSelectedPair());
		Button remove = new Button(buttons, SWT.PUSH);
		remove.setText("Remove");
		remove.addListener(SWT.Selection, e -> removeSelectedRows());
		compare = new Button(buttons, SWT.PUSH);
		compare.setText("Compare");
		compare.addListener(SWT.Selection, e -> compare());

		table = new Table(this, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI);
		table.setHeaderVisible(true);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		for (String title : new String[] { "Source", "Target" }) {
			TableColumn column = new TableColumn(table, SWT.NONE);
			column.setText(title);
			column.setWidth(320);
		}
		// The comparisons can be saved as compare tasks on a remote server, from the table's menu.
		if (ServerMenus.isToolsIntegrationAvailable()) {
			CompareTaskConverter converter = new CompareTaskConverter();
			Menu menu = new Menu(table);
			// The converter's callbacks call requests() each time they run, so a save uses the
			// comparisons as they stand at that moment, not as they were when the menu was built.
			RemoteSaveMenu.addCascadeMenu(menu, "&Save on Remote Server", RemoteSaveAction.forControl(table, () -> null,
					new LensService(() -> converter.errorOf(requests()), name -> converter.convert(requests(), name),
							new ComparisonAdvisor())));
			table.setMenu(menu);
		}
		// Runs last, after the compare button exists, so a new panel starts with Compare disabled.
		updateButtons();
	}

	/** The comparisons as requests to save them on a remote server. */
	private List<CompareRequest> requests() {
		return comparisons.stream().map(CompareRequest::of).toList();
	}

	/** The pairs of collections to compare. */
	public List<CompareRowBase> getComparisons() {
		// Returns a copy, so callers cannot change the list without the table rows following.
		return new ArrayList<>(comparisons);
	}

	void addComparison(CompareRowBase comparison) {
		comparisons.add(comparison);
		TableItem item = new TableItem(table, SWT.NONE);
		item.setText(new String[] { label(comparison.getSource()), label(comparison.getTarget()) });
		updateButtons();
	}

	private static String label(CompareSide side) {
		ConnectionSettings settings = MongoConnectionManager.getInstance().findConnection(side.getId());
		// A connection that is no longer known shows as "?". A connection named Prod gives "Prod >
		// " followed by the side's label.
		return (settings == null ? "?" : settings.getName()) + " > " + side.getLabel();
	}

	private void addSelectedPair() {
		CompareSide left = source.getSide();
		CompareSide right = target.getSide();
		if (left == null || right == null) {
			MessageDialogs.showErrorDialog(getShell(), "Compare",
					"Choose a connection, database and collection for both the source and the target.");
			return;
		}
		// Two sides count as the same collection when they have the same connection id and equal
		// labels.
		if (Objects.equals(left.getId(), right.getId()) && left.getLabel().equals(right.getLabel())) {
			MessageDialogs.showErrorDialog(getShell(), "Compare", "The source and the target are the same collection.");
			return;
		}
		addComparison(new CompareRowBase(left, right));
	}

	private void removeSelectedRows() {
		int[] selected = table.getSelectionIndices();
		// Removes from the end of the index array so that, with the indices in rising order, each
		// removal leaves the positions still to be removed unchanged. The list and the table are
		// cut at the same index each time, so they stay aligned.
		for (int i = selected.length - 1; i >= 0; i--) {
			comparisons.remove(selected[i]);
			table.remove(selected[i]);
		}
		updateButtons();
	}

	private void updateButtons() {
		compare.setEnabled(!comparisons.isEmpty());
	}

	/** Opens the result tab of every pair, each comparing its two collections. */
	private void compare() {
		DataCompareJob job = new DataCompareJob("Compare and Sync");
		comparisons.forEach(job::add);
		// Every open server connection is passed for both the source and the target side; the job
		// itself holds which pairs to compare.
		List<MongoServerConnection> connections = openConnections();
		try {
			runner.runComparisons(connections, connections, job, context.getManager(), true, "", Instant.now());
		} catch (RuntimeException e) {
			Logger.error(e, "Could not run the comparisons");
			MessageDialogs.showException(getShell(), "Couldn't run comparison", e);
		}
	}

	private static List<MongoServerConnection> openConnections() {
		List<MongoServerConnection> connections = new ArrayList<>();
		// Only MongoServerConnection instances are kept; open connections of any other kind are
		// skipped.
		MongoConnectionManager.getInstance().getOpenConnections().forEach(c -> {
			if (c instanceof MongoServerConnection connection) {
				connections.add(connection);
			}
		});
		return connections;
	}

	/** The tab is built again from its saved task, not from a state of its own. */
	@Override
	public CompositeBase getState() {
		return null;
	}

	/** One side of the pair being chosen: an open connection, one of its databases and collections. */
	private static final class Side {

		private final Combo connectionCombo;
		private final Combo databaseCombo;
		private final Combo collectionCombo;
		/**
		 * Taken once, when the side is built. Index i of the connection combo is
		 * connections.get(i), so connections opened later do not appear in this side.
		 */
		private final List<MongoServerConnection> connections = new ArrayList<>();

		Side(Composite parent, String title) {
			Group group = new Group(parent, SWT.NONE);
			group.setText(title);
			group.setLayout(new GridLayout(2, false));
			group.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
			connectionCombo = combo(group, "Connection:");
			databaseCombo = combo(group, "Database:");
			collectionCombo = combo(group, "Collection:");
			connections.addAll(openConnections());
			connectionCombo.setItems(connections.stream().map(MongoServerConnection::getName).toArray(String[]::new));
			// Picking a connection refills the databases with none selected, and picking a
			// database refills the collections in the same way.
			connectionCombo.addListener(SWT.Selection, e -> showDatabases(null));
			databaseCombo.addListener(SWT.Selection, e -> showCollections(null));
		}

		private static Combo combo(Composite parent, String label) {
			new Label(parent, SWT.NONE).setText(label);
			Combo combo = new Combo(parent, SWT.READ_ONLY);
			combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			return combo;
		}

		void select(MongoServerConnection connection, String database, String collection) {
			int index = connection == null ? -1 : connections.indexOf(connection);
			if (index >= 0) {
				connectionCombo.select(index);
				// Databases are listed before collections because showCollections reads the
				// database combo's selection. If the database name is not found, no collections
				// are listed.
				showDatabases(database);
				showCollections(collection);
			}
		}

		private MongoServerConnection connection() {
			int index = connectionCombo.getSelectionIndex();
			return index < 0 ? null : connections.get(index);
		}

		private void showDatabases(String selected) {
			// Both lower combos are cleared, since the collections belong to the previous
			// database. A failed listing leaves the database combo empty and only logs a warning.
			databaseCombo.removeAll();
			collectionCombo.removeAll();
			MongoServerConnection connection = connection();
			if (connection == null) {
				return;
			}
			try {
				databaseCombo.setItems(connection.getDatabaseNames().toArray(String[]::new));
			} catch (RuntimeException e) {
				Logger.warn(e, "Could not list the databases of {}", connection.getName());
			}
			selectItem(databaseCombo, selected);
		}

		private void showCollections(String selected) {
			collectionCombo.removeAll();
			MongoServerConnection connection = connection();
			if (connection == null || databaseCombo.getSelectionIndex() < 0) {
				return;
			}
			try {
				// The database combo is read-only, so its text is the name of the selected
				// database.
				collectionCombo.setItems(connection.getCollectionNames(databaseCombo.getText()).toArray(String[]::new));
			} catch (RuntimeException e) {
				Logger.warn(e, "Could not list the collections of {}", databaseCombo.getText());
			}
			selectItem(collectionCombo, selected);
		}

		private static void selectItem(Combo combo, String item) {
			// A null or missing name leaves the combo without a selection.
			int index = item == null ? -1 : combo.indexOf(item);
			if (index >= 0) {
				combo.select(index);
			}
		}

		/** The collection chosen, or null while the choice is incomplete. */
		CompareSide getSide() {
			MongoServerConnection connection = connection();
			// Each of the three combos must have a selection; until then, Add Comparison reports
			// an error.
			if (connection == null || databaseCombo.getSelectionIndex() < 0 || collectionCombo.getSelectionIndex() < 0) {
				return null;
			}
			return new CompareSide(connection.getId(), databaseCombo.getText(), collectionCombo.getText());
		}
	}
}
