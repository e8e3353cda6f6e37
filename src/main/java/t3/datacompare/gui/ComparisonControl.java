/*
 * Shows one comparison's result and drives its ComparisonController: create builds the control,
 * which registers itself as the controller's view, then starts a compare. The controller reports
 * back through the ComparisonView methods; onCompared, onRowsChanged and onIdle rebuild the table
 * from a row list, and onBusy and onIdle switch the push buttons off and on. The kind check boxes
 * send the chosen DiffType set to the controller, a table selection loads the picked pair into the
 * side-by-side panel, and the sync buttons pass rows and a side to synchronize. Disposing the tab
 * disposes the controller.
 */
package t3.datacompare.gui;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

import app.docs.compare.tree.ComparisonController;
import app.docs.compare.tree.ComparisonPanel;
import app.docs.compare.tree.ComparisonView;
import app.utils.connman.MongoServerConnection;
import app.utils.docsview.CommandHandler;
import app.utils.hex.MongoConverter;
import eldanex.compare.row.DiffRow;
import t3.datacompare.model.CompareRowBase;
import t3.datacompare.model.DiffResult;
import t3.utils.document.DiffType;
import t3.utils.state.CompositeBase;
import t3.utils.swt.tabs.TabContent;
import t3.utils.sync.Side;

/**
 * The result tab of one comparison: counts of identical, differing and one-sided documents, the
 * list of differences (filtered by kind), the selected pair side by side, and buttons that
 * synchronise the selected (or all listed) differences to the target or to the source.
 */
public class ComparisonControl extends TabContent implements ComparisonView {

	private final ComparisonController controller;
	private final Label summary;
	private final Label status;
	private final Table table;
	private final ComparisonPanel pairs;
	private final Button differing;
	private final Button sourceOnly;
	private final Button targetOnly;
	private final List<Button> actions = new ArrayList<>();
	/**
	 * Rows in the same order as the table items, so a table selection index is also an index into
	 * this list; onRowsChanged replaces the list whole rather than changing it.
	 */
	private List<DiffRow> shown = new ArrayList<>();

	/**
	 * @param owner what opened the tab (the main window's comparison runner); not used here
	 */
	public static ComparisonControl create(Composite parent, CompareRowBase row, String title, MongoServerConnection source,
			MongoServerConnection target, Object owner) {
		final ComparisonControl control = new ComparisonControl(parent, new ComparisonController(source, target, row));
		control.setToolTipText(title);
		// Runs after the constructor has registered this control as the view, so the results of
		// this first compare come back to it.
		control.controller.compare();
		return control;
	}

	public ComparisonControl(Composite parent, ComparisonController controller) {
		super(parent, SWT.NONE);
		this.controller = controller;
		controller.setView(this);
		setLayout(new GridLayout(1, false));

		final Label header = new Label(this, SWT.NONE);
		header.setText("Source: " + controller.getRow().getSource().getLabel() + "    Target: "
				+ controller.getRow().getTarget().getLabel());
		header.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		final Composite bar = new Composite(this, SWT.NONE);
		bar.setLayout(new RowLayout(SWT.HORIZONTAL));
		bar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Only the push buttons go into actions, so onBusy disables Compare and the four sync
		// buttons while the kind check boxes stay usable.
		action(bar, "Compare", () -> controller.compare());
		differing = kind(bar, "Differing");
		sourceOnly = kind(bar, "Source only");
		targetOnly = kind(bar, "Target only");
		// The side passed is the one copied from: SOURCE writes to the target, TARGET writes to
		// the source.
		action(bar, "Sync Selected to Target", () -> syncSelected(Side.SOURCE));
		action(bar, "Sync Selected to Source", () -> syncSelected(Side.TARGET));
		action(bar, "Sync All to Target", () -> confirmSyncAll(Side.SOURCE));
		action(bar, "Sync All to Source", () -> confirmSyncAll(Side.TARGET));

		summary = new Label(this, SWT.NONE);
		summary.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		final SashForm sash = new SashForm(this, SWT.VERTICAL);
		sash.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		table = new Table(sash, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		column("Difference", 120);
		column("Source _id", 260);
		column("Target _id", 260);
		table.addListener(SWT.Selection, e -> showSelectedPair());
		pairs = new ComparisonPanel(sash, controller, new NoActions(), new MongoConverter());
		// The difference list gets 35 parts of the height and the document pair below it 65.
		sash.setWeights(35, 65);

		status = new Label(this, SWT.NONE);
		status.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// The controller lives exactly as long as this tab.
		addDisposeListener(e -> controller.dispose());
	}

	private void column(String text, int width) {
		final TableColumn column = new TableColumn(table, SWT.LEFT);
		column.setText(text);
		column.setWidth(width);
	}

	private Button action(Composite bar, String text, Runnable run) {
		final Button button = new Button(bar, SWT.PUSH);
		button.setText(text);
		button.addListener(SWT.Selection, e -> run.run());
		actions.add(button);
		return button;
	}

	private Button kind(Composite bar, String text) {
		final Button button = new Button(bar, SWT.CHECK);
		button.setText(text);
		button.setSelection(true);
		// Each toggle sends the full set built from all three boxes; they all start checked, and
		// with none checked the set is empty.
		button.addListener(SWT.Selection, e -> controller.setSelectedKinds(selectedKinds()));
		return button;
	}

	private Set<DiffType> selectedKinds() {
		final Set<DiffType> kinds = EnumSet.noneOf(DiffType.class);
		if (differing.getSelection()) {
			kinds.add(DiffType.DIFFERING);
		}
		if (sourceOnly.getSelection()) {
			kinds.add(DiffType.SOURCE_ONLY);
		}
		if (targetOnly.getSelection()) {
			kinds.add(DiffType.TARGET_ONLY);
		}
		return kinds;
	}

	public ComparisonController getController() {
		return controller;
	}

	public Table getTable() {
		return table;
	}

	public ComparisonPanel getPairs() {
		return pairs;
	}

	public String getSummary() {
		return summary.getText();
	}

	public String getStatus() {
		return status.getText();
	}

	/** The rows listed, in table order. */
	public List<DiffRow> getShownRows() {
		return new ArrayList<>(shown);
	}

	/** The rows selected in the table. */
	public List<DiffRow> getSelectedRows() {
		final List<DiffRow> selected = new ArrayList<>();
		for (int index : table.getSelectionIndices()) {
			// Relies on shown matching the table item for item, which holds because onRowsChanged
			// fills both from the same list.
			selected.add(shown.get(index));
		}
		return selected;
	}

	/** Synchronises the selected rows from the given side to the other. */
	public void syncSelected(Side from) {
		final List<DiffRow> selected = getSelectedRows();
		// With nothing selected no sync call is made.
		if (!selected.isEmpty()) {
			controller.synchronize(selected, from, true);
		}
	}

	private void confirmSyncAll(Side from) {
		// Names the collection written to, for the dialog: from SOURCE gives "target", from TARGET
		// gives "source".
		final String to = from == Side.SOURCE ? "target" : "source";
		if (MessageDialog.openConfirm(getShell(), "Synchronize",
				"Write all " + shown.size() + " listed differences to the " + to + " collection?")) {
			// Here the rows are passed as null, where the selected-row sync passes a list; the
			// count in the dialog is the number of rows listed now.
			controller.synchronize(null, from, true);
		}
	}

	private void showSelectedPair() {
		final List<DiffRow> selected = getSelectedRows();
		// The controller hears of every selection, including empty and multiple ones; only a
		// single selected row loads its document pair.
		controller.setPickedRows(selected);
		if (selected.size() != 1) {
			return;
		}
		controller.loadPair(selected.get(0), (pair, error) -> {
			// The pair may arrive after the tab was closed, so nothing is touched on a disposed
			// control.
			if (isDisposed()) {
				return;
			}
			if (error != null) {
				showMessage("Load Documents", error.getMessage(), true);
				return;
			}
			pairs.setDocuments(pair.getFirst(), pair.getSecond());
		});
	}

	// ---- ComparisonView ----

	@Override
	public void asyncExec(Runnable work) {
		// Checked before scheduling and again when the work runs, since the tab can be closed in
		// between.
		if (!isDisposed()) {
			getDisplay().asyncExec(() -> {
				if (!isDisposed()) {
					work.run();
				}
			});
		}
	}

	@Override
	public void onCompared(DiffResult result, List<DiffRow> rows) {
		// Example: "10 source and 9 target documents: 7 identical, 1 differing, 2 source only, 1
		// target only"; the several-matches part is added only when there are such documents.
		summary.setText(result.getSourceCount() + " source and " + result.getTargetCount()
				+ " target documents: " + result.getIdenticalCount() + " identical, " + result.getDiffering().size()
				+ " differing, " + result.getSourceOnly().size() + " source only, " + result.getTargetOnly().size()
				+ " target only" + (result.getMultipleMatches().isEmpty() ? ""
						: ", " + result.getMultipleMatches().size() + " with several matches"));
		onRowsChanged(rows);
		// Empties the side-by-side panel, as the pair shown before may not be in the new result.
		pairs.setDocuments(null, null);
	}

	@Override
	public void onRowsChanged(List<DiffRow> rows) {
		shown = new ArrayList<>(rows);
		table.removeAll();
		for (DiffRow row : rows) {
			final TableItem item = new TableItem(table, SWT.NONE);
			item.setText(new String[] { label(row.getType()), text(row.getSourceValue()), text(row.getTargetValue()) });
			// Rows whose kind has no sync colour keep the table's default background.
			if (row.getType().getSyncColour() != null) {
				item.setBackground(row.getType().getSyncColour());
			}
		}
		// Lays out this control and all its children again after the table contents changed.
		layout(true, true);
	}

	private static String label(DiffType type) {
		switch (type) {
		case DIFFERING:
			return "Differing";
		case SOURCE_ONLY:
			return "Source only";
		case TARGET_ONLY:
			return "Target only";
		default:
			// Kinds without a label of their own show their enum name.
			return type.name();
		}
	}

	private static String text(Object value) {
		// A missing _id value leaves the cell empty rather than showing "null".
		return value == null ? "" : String.valueOf(value);
	}

	@Override
	public void onBusy(String text) {
		status.setText(text);
		actions.forEach(b -> b.setEnabled(false));
	}

	@Override
	public void onIdle(List<DiffRow> rows) {
		status.setText("");
		// Ends a busy state: clears the status text, enables the push buttons again and lists the
		// rows given.
		actions.forEach(b -> b.setEnabled(true));
		onRowsChanged(rows);
	}

	@Override
	public void showMessage(String title, String message, boolean error) {
		// outcomes go to the status line; only failures interrupt with a dialog
		status.setText(title + ": " + message.replace('\n', ' ').trim());
		// The status line gets the message on one line, newlines as spaces, while the error dialog
		// shows the text as given.
		if (error) {
			MessageDialog.openError(getShell(), title, message);
		}
	}

	@Override
	public void onExpand(int level, Object selection) {
		// Only a negative level has an effect, fully expanding both trees; other levels and the
		// selection are ignored.
		if (level < 0) {
			pairs.getLeftView().getTreeView().expandAll();
			pairs.getRightView().getTreeView().expandAll();
		}
	}

	/** A result tab is not built again at the next start. */
	@Override
	public CompositeBase getState() {
		return null;
	}

	/** The trees of a comparison offer no document actions. */
	private static final class NoActions implements CommandHandler {
		@Override
		public boolean isReadOnly() {
			// Marks the comparison trees read-only, while still reporting them available.
			return true;
		}

		@Override
		public boolean isAvailable() {
			return true;
		}
	}
}
