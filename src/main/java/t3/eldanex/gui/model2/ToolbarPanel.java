/*
 * Hosts the reschema editor: a list of units on the left, a folder of TransformPanel editors on
 * the right, and a toolbar whose Run and Remove Unit buttons act on the listed units. Each Unit
 * pairs an ExportPlan with a number and, while it is open, with its tab and panel. currentUnit
 * follows the panel last selected or focused, so the toolbar's Add Field knows where to go.
 * Running hands the chosen plans to a BackgroundTask that calls ReschemaRunner for each in turn
 * with its own log file, then reports back on the UI thread; meanwhile the running flag keeps the
 * buttons off and blocks a second run.
 */
package t3.eldanex.gui.model2;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.pmw.tinylog.Logger;

import app.utils.AppPaths;
import app.utils.BackgroundTask;
import t3.eldanex.gui.model2.schema.FieldChange;
import t3.eldanex.gui.model2.schema.TargetSchema;
import t3.model.ReschemaItem;
import t3.utils.document.FieldType;
import t3.utils.gui.connection.MessageDialogs;
import t3.utils.logging.TelemetryReporter;
import t3.utils.state.CompositeBase;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.tabs.TabContent;
import t3.utils.swt.tabs.TabItem;

/**
 * The Reschema tab: its units (each a source collection scanned for its fields and the target
 * collections it is rewritten into) listed on the left and edited in tabs on the right, and the
 * toolbar that runs them. Running a unit reads every document of its source and writes the target
 * documents its transformations make; what could not be converted is written to a log file.
 */
public class ToolbarPanel extends TabContent {

	/** One unit: its plan, its number, and its editor while it is open. */
	static final class Unit {
		final ExportPlan plan;
		/**
		 * Kept for the unit's whole life and shown in its tab title and list row.
		 */
		final int number;
		/**
		 * Both are set only by openUnit; after the tab is closed the field still holds the
		 * disposed tab until the unit is opened again.
		 */
		TransformPanel panel;
		CTabItem tab;

		Unit(ExportPlan plan, int number) {
			this.plan = plan;
			this.number = number;
		}

		@Override
		public String toString() {
			// The list row, such as "Unit 2: orders (3 targets)" for a plan with three target
			// schemas.
			return "Unit " + number + ": " + plan.getSource().getDisplayName() + " (" + plan.getSchemasMap().size() + " targets)";
		}
	}

	/**
	 * This same list is the viewer's input, so after adding or removing units only a refresh
	 * through updateView is needed.
	 */
	final List<Unit> units = new ArrayList<>();
	final TableViewer viewer;
	final Button selectionButton;
	final Button actionButton;
	private final CTabFolder unitsFolder;
	private final Label status;
	/**
	 * The panel the toolbar's Add Field acts on; null when no unit is open or its tab has been
	 * disposed.
	 */
	private TransformPanel currentUnit;
	/**
	 * Set and cleared on the UI thread; true from the start of a run until its report is shown.
	 */
	private volatile boolean running;

	public static ToolbarPanel create(Composite parent, TabItem tab) {
		return new ToolbarPanel(parent, tab);
	}

	public static ToolbarPanel create(Composite parent, TabItem tab, ReschemaItem item) {
		ToolbarPanel panel = new ToolbarPanel(parent, tab);
		// A null or empty name gives "Reschema"; the item's units are loaded separately by
		// loadItem.
		tab.setText(item.getName() == null || item.getName().isEmpty() ? "Reschema" : item.getName());
		return panel;
	}

	/**
	 * The toolbar's four cells are Run, Remove Unit, Add Field and the status label, which takes
	 * the spare width. The unit list and the unit folder share a sash 1:3. The closing
	 * refreshState turns both buttons off, since there are no units yet.
	 */
	private ToolbarPanel(Composite parent, TabItem tab) {
		super(parent, SWT.NONE);
		setLayout(GridLayoutBuilder.create().margins(5, 5).build());

		Composite toolbar = new Composite(this, SWT.NONE);
		toolbar.setLayout(GridLayoutBuilder.create().columns(4).margins(0, 0).build());
		toolbar.setLayoutData(GridDataBuilder.create().grab(true, false).align(SWT.FILL, SWT.CENTER).build());
		actionButton = new Button(toolbar, SWT.PUSH);
		actionButton.setText("Run");
		actionButton.setToolTipText("Writes the targets of the selected units (of all units when there is one)");
		actionButton.addListener(SWT.Selection, e -> runUnits(selectedUnits()));
		selectionButton = new Button(toolbar, SWT.PUSH);
		selectionButton.setText("Remove Unit");
		selectionButton.addListener(SWT.Selection, e -> removeSelectedUnits());
		Button addField = new Button(toolbar, SWT.PUSH);
		addField.setText("Add Field...");
		addField.setToolTipText("Adds a new field to the selected target of the current unit");
		addField.addSelectionListener(new AddFieldListener(this));
		status = new Label(toolbar, SWT.NONE);
		status.setLayoutData(GridDataBuilder.create().grab(true, false).align(SWT.FILL, SWT.CENTER).build());

		SashForm sash = new SashForm(this, SWT.HORIZONTAL);
		sash.setLayoutData(GridDataBuilder.create().grab(true, true).align(SWT.FILL, SWT.FILL).build());
		viewer = new TableViewer(sash, SWT.BORDER | SWT.MULTI | SWT.FULL_SELECTION);
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		viewer.setLabelProvider(new ColumnLabelProvider());
		viewer.setInput(units);
		viewer.getTable().addSelectionListener(new SelectionStateListener(this));
		viewer.addDoubleClickListener(e -> {
			Object selected = viewer.getStructuredSelection().getFirstElement();
			if (selected instanceof Unit unit) {
				openUnit(unit, true);
			}
		});
		unitsFolder = new CTabFolder(sash, SWT.BORDER | SWT.CLOSE);
		// Keeps currentUnit on the tab the user switches to.
		unitsFolder.addListener(SWT.Selection, e -> {
			if (unitsFolder.getSelection() != null) {
				currentUnit = (TransformPanel) unitsFolder.getSelection().getControl();
			}
		});
		sash.setWeights(1, 3);
		refreshState();
	}

	/** Adds a unit reading the source with the scan options, opens it and scans the source. */
	public void addUnit(QueryOptions options, DataSource source) {
		// The panel exists only once openUnit has run, so the scan must come after it.
		Unit unit = new Unit(new ExportPlan(source, options), nextNumber());
		units.add(unit);
		openUnit(unit, true);
		unit.panel.refreshView();
		updateView();
	}

	/** Shows the units of a saved reschema task. */
	public void loadItem(ReschemaItem item) {
		// Each saved map carries the plan, the unit's number, and whether its tab was open and
		// selected. Closed units are listed but get no editor until they are double-clicked.
		for (Map map : item.getUnits()) {
			UnitState state = UnitState.fromMap(map);
			Unit unit = new Unit(ExportPlan.fromMap(state.unitMap), state.unitNumber);
			units.add(unit);
			if (state.unitOpen) {
				openUnit(unit, state.tabSelected);
			}
		}
		updateView();
	}

	/** The units as a saved reschema task keeps them. */
	public List<Map> saveUnits() {
		List<Map> saved = new ArrayList<>();
		for (Unit unit : units) {
			// A unit counts as open only with a live tab, and as selected only when it is open and
			// is the folder's selection.
			boolean open = unit.tab != null && !unit.tab.isDisposed();
			saved.add(new UnitState(unit.plan.toMap(), unit.number, open, open && unitsFolder.getSelection() == unit.tab).toMap());
		}
		return saved;
	}

	/**
	 * One above the highest number in use, or 1 when there are no units. With units 1, 2 and 3,
	 * removing 3 makes the next number 3 again, while removing 2 makes it 4.
	 */
	private int nextNumber() {
		return units.stream().mapToInt(u -> u.number).max().orElse(0) + 1;
	}

	/**
	 * Tab and panel are built only when there is no live tab, so reopening a closed unit gives a
	 * fresh editor over the same plan. The dispose listener clears currentUnit when this panel's
	 * tab goes.
	 */
	private void openUnit(Unit unit, boolean select) {
		if (unit.tab == null || unit.tab.isDisposed()) {
			unit.tab = new CTabItem(unitsFolder, SWT.CLOSE);
			unit.tab.setText("Unit " + unit.number);
			unit.panel = new TransformPanel(unitsFolder, this, unit.plan, unit.number);
			unit.tab.setControl(unit.panel);
			unit.tab.addDisposeListener(e -> {
				if (currentUnit == unit.panel) {
					currentUnit = null;
				}
			});
		}
		if (select) {
			unitsFolder.setSelection(unit.tab);
			currentUnit = unit.panel;
		}
	}

	void setCurrentUnit(TransformPanel panel) {
		currentUnit = panel;
	}

	/**
	 * Disposes only the tab; the unit stays in the list and can be reopened.
	 */
	void closeUnit(TransformPanel panel) {
		for (Unit unit : units) {
			if (unit.panel == panel && unit.tab != null) {
				unit.tab.dispose();
			}
		}
		updateView();
	}

	/**
	 * With zero or one unit every unit is returned; with more, only the rows selected in the list.
	 * The result is a copy, so removeSelectedUnits can change the list while it loops.
	 */
	private List<Unit> selectedUnits() {
		if (!isSelectionRequired()) {
			return new ArrayList<>(units);
		}
		return new ArrayList<>((List<Unit>) viewer.getStructuredSelection().toList());
	}

	private void removeSelectedUnits() {
		for (Unit unit : selectedUnits()) {
			if (unit.tab != null) {
				unit.tab.dispose();
			}
			units.remove(unit);
		}
		updateView();
	}

	/** With several units the ones to run or remove are chosen in the list. */
	boolean isSelectionRequired() {
		return units.size() > 1;
	}

	/**
	 * Guards against late calls after disposal. Both buttons need no run in progress, at least one
	 * unit, and a selection once there are two or more units.
	 */
	void refreshState() {
		if (isDisposed()) {
			return;
		}
		boolean chosen = !viewer.getStructuredSelection().isEmpty();
		actionButton.setEnabled(!running && !units.isEmpty() && (!isSelectionRequired() || chosen));
		selectionButton.setEnabled(!running && !units.isEmpty() && (!isSelectionRequired() || chosen));
	}

	void updateView() {
		viewer.refresh();
		refreshState();
	}

	/** Adds a blank field of the type to the selected target of the current unit. */
	void addField(String name, FieldType type) {
		// The field gets a null source path, so it is written as a new field; it belongs to the
		// target's own action.
		if (currentUnit == null) {
			MessageDialogs.showInfo(getShell(), "Add Field", "Open a unit first.");
			return;
		}
		TargetSchema target = currentUnit.selectedTarget();
		if (target == null) {
			MessageDialogs.showInfo(getShell(), "Add Field", "Select the target the field is added to.");
			return;
		}
		target.addField(new FieldChange(target.getAction(), name, null, type, false));
		currentUnit.refreshTargets();
	}

	// ---- running ----

	void runUnits(List<?> chosen) {
		// Takes Unit rows from the list or a TransformPanel from a unit's own Run Unit button, and
		// collects their plans.
		List<ExportPlan> plans = new ArrayList<>();
		for (Object unit : chosen) {
			plans.add(unit instanceof Unit u ? u.plan : ((TransformPanel) unit).plan);
		}
		// An empty choice, or a run already in progress, does nothing.
		if (plans.isEmpty() || running) {
			return;
		}
		running = true;
		refreshState();
		status.setText("Running " + plans.size() + " unit(s)...");
		// Units run one after another. A failing unit adds a failure line to the report and the
		// loop goes on with the next unit.
		new BackgroundTask(() -> {
			StringBuilder report = new StringBuilder();
			for (ExportPlan plan : plans) {
				try {
					Path log = logFile();
					long count = ReschemaRunner.run(plan, log.toFile());
					report.append(plan.getSource().getDisplayName()).append(": ").append(count).append(" documents read, log ").append(log).append('\n');
				} catch (RuntimeException e) {
					Logger.error(e, "Reschema unit failed");
					report.append(plan.getSource().getDisplayName()).append(": failed: ").append(e.getMessage()).append('\n');
				}
			}
			TelemetryReporter.INSTANCE.logExecutedReschema(plans.size());
			// The flag, status and buttons are reset and the report is shown back on the UI
			// thread.
			SwtUtils.asyncExec(this, () -> {
				running = false;
				status.setText("Reschema finished");
				refreshState();
				MessageDialogs.showInfo(getShell(), "Reschema", report.toString().trim());
			});
		}, "Reschema").start();
	}

	/**
	 * Creates the reschema folder under the application's paths when needed. Each file is named
	 * from the current time down to the millisecond in the yyyyMMdd-HHmmss-SSS pattern. A folder
	 * that cannot be created becomes an IllegalStateException, which runUnits reports as that
	 * unit's failure.
	 */
	private static Path logFile() {
		try {
			Path folder = Files.createDirectories(AppPaths.resolve("reschema"));
			return folder.resolve("reschema-" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS")) + ".log");
		} catch (java.io.IOException e) {
			throw new IllegalStateException("Cannot create the reschema log folder: " + e.getMessage(), e);
		}
	}

	/** The reschema tab is opened from the tree or a saved task; it is not kept with the session. */
	@Override
	public CompositeBase getState() {
		return null;
	}
}
