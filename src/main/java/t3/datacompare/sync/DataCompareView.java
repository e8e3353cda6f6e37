/*
 * Shows one row per comparison of a job, labelled by connection name and side label, and runs them
 * all on demand. setConnections stores the connection lists and the job, rebuilds the table and
 * enables Compare only when the job has comparisons. compare then hands those same fields, the
 * folder's tab manager and the current time to the runner. A failed run is logged and shown in a
 * dialog instead of being thrown out of the button listener.
 */
package t3.datacompare.sync;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.pmw.tinylog.Logger;

import app.utils.connman.ConnectionSettings;
import t3.datacompare.gui.ActionHandler;
import t3.datacompare.gui.DataCompareJob;
import t3.datacompare.model.CompareRowBase;
import t3.datacompare.model.CompareSide;
import t3.model.DataCompareItem;
import t3.utils.gui.connection.MessageDialogs;
import t3.utils.swt.tabs.DTabFolder;
import t3.utils.swt.tabs.TabContent;
import t3.utils.swt.tabs.TabItem;
import t3.utils.state.CompositeBase;

/**
 * The tab of a saved Data Compare and Sync task: the pairs of collections it compares, and a
 * button that runs them, each pair in a result tab of its own.
 */
public class DataCompareView extends TabContent {

	private final DTabFolder context;
	private final DataCompareItem item;
	private final ActionHandler runner;
	private final boolean activate;
	private final Table table;
	private final Button compare;
	/**
	 * Empty until setConnections runs; compare reads these same lists, so the table's labels and
	 * the run use one set of connections.
	 */
	private List<ConnectionSettings> primaryConnections = new ArrayList<>();
	private List<ConnectionSettings> secondaryConnections = new ArrayList<>();
	private DataCompareJob job;

	/**
	 * @param runner   opens the result tabs of a run
	 * @param activate whether the result tabs are brought to front
	 */
	public static DataCompareView create(DTabFolder context, TabItem tab, DataCompareItem item, ActionHandler runner,
			boolean activate) {
		// The folder is both the SWT parent of the view and the context whose tab manager a run
		// uses.
		DataCompareView view = new DataCompareView(context, context, item, runner, activate);
		tab.setText(item.getName());
		return view;
	}

	DataCompareView(Composite parent, DTabFolder context, DataCompareItem item, ActionHandler runner, boolean activate) {
		super(parent, SWT.NONE);
		this.context = context;
		this.item = item;
		this.runner = runner;
		this.activate = activate;
		setLayout(new GridLayout(1, false));

		Label title = new Label(this, SWT.NONE);
		title.setText(item.getName());
		title.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		table = new Table(this, SWT.BORDER | SWT.FULL_SELECTION);
		table.setHeaderVisible(true);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		for (String text : new String[] { "Source", "Target" }) {
			TableColumn column = new TableColumn(table, SWT.NONE);
			column.setText(text);
			column.setWidth(320);
		}

		compare = new Button(this, SWT.PUSH);
		compare.setText("Compare");
		compare.addListener(SWT.Selection, e -> compare());
		// Stays disabled until setConnections supplies a job with at least one comparison.
		compare.setEnabled(false);
	}

	/**
	 * Shows the job's comparisons; the connections are those the comparisons' source and target
	 * sides name (null where a connection no longer exists).
	 */
	public void setConnections(List primary, List secondary, DataCompareJob job) {
		// Nulls are dropped here, so a comparison whose connection no longer exists is labelled
		// "?" instead of breaking the lookup.
		this.primaryConnections = withoutNulls(primary);
		this.secondaryConnections = withoutNulls(secondary);
		this.job = job;
		// Cleared first so that repeated calls replace the rows rather than adding to them.
		table.removeAll();
		if (job != null) {
			for (CompareRowBase comparison : job.getComparisons()) {
				TableItem row = new TableItem(table, SWT.NONE);
				row.setText(new String[] { label(primaryConnections, comparison.getSource()),
						label(secondaryConnections, comparison.getTarget()) });
			}
		}
		// A null job, or one with no comparisons, leaves Compare disabled, so compare never runs
		// with a null job.
		compare.setEnabled(job != null && !job.getComparisons().isEmpty());
	}

	public DataCompareJob getJob() {
		return job;
	}

	private static List<ConnectionSettings> withoutNulls(List connections) {
		List<ConnectionSettings> result = new ArrayList<>();
		if (connections != null) {
			for (Object connection : connections) {
				// The instanceof pattern skips null entries and any element that is not a
				// ConnectionSettings.
				if (connection instanceof ConnectionSettings settings) {
					result.add(settings);
				}
			}
		}
		return result;
	}

	private static String label(List<ConnectionSettings> connections, CompareSide side) {
		// Gives, for example, "Main > orders" for a side whose id belongs to a connection named
		// Main, or "? > orders" when no kept connection has that id.
		return nameOf(connections, side.getId()) + " > " + side.getLabel();
	}

	private static String nameOf(List<ConnectionSettings> connections, UUID id) {
		for (ConnectionSettings settings : connections) {
			// The first connection with a matching id wins; any later one with the same id is
			// ignored.
			if (settings.getId().equals(id)) {
				return settings.getName();
			}
		}
		return "?";
	}

	private void compare() {
		try {
			// The run receives the time of the click as an Instant.
			runner.runComparisons(primaryConnections, secondaryConnections, job, context.getManager(), activate,
					item.getName(), Instant.now());
		} catch (RuntimeException e) {
			Logger.error(e, "Could not run the comparisons of {}", item.getName());
			MessageDialogs.showException(getShell(), "Couldn't run comparison", e);
		}
	}

	/** The tab is built again from its saved task, not from a state of its own. */
	@Override
	public CompositeBase getState() {
		return null;
	}
}
