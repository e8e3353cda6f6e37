package t3.eldanex.gui.intellishell.script;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.pmw.tinylog.Logger;

import t3.eldanex.gui.model.ScriptJob;
import t3.eldanex.gui.model.ScriptJobUnit;
import t3.eldanex.gui.model.ScriptTarget;
import t3.eldanex.gui.task.target.TargetFilePaths;
import t3.eldanex.gui.querybuilder.ActivatableWidget;
import app.utils.BackgroundTask;
import t3.model.DataItem;
import t3.model.IntelliShellScriptItem;
import t3.tasks.TaskService;
import t3.tasks.ui.TaskType;
import t3.utils.export.ConnectionCapabilities;
import t3.utils.export.DocsView;
import t3.utils.export.source.ExportSourceItem;
import t3.utils.export.task.operation.OperationListener;
import t3.utils.export.wizard.TransferEditor;
import t3.utils.state.CompositeBase;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.tabs.DTabFolder;
import t3.utils.swt.tabs.TabItem;

/**
 * The IntelliShell Script task tab: the task toolbar (run, save, load, schedule), the units of the
 * task's job (each a source to run the script on and the file its output goes to) in a list, and
 * the IntelliShell script panel of the unit being edited beside it.
 */
public class UnitsView extends TransferEditor {

	/** Where the units' output files go unless a unit names its own: the user's home folder. */
	static final ConnectionCapabilities OUTPUT = new ConnectionCapabilities(System.getProperty("user.home"),
			ConnectionCapabilities.DEFAULT_FILE_NAME_TEMPLATE, ConnectionCapabilities.OutputOptions.SAFE_NAMES);

	TreeViewer viewer;
	private SourceComposite unitArea;
	private final ScriptJob job;
	private IntelliShellScriptItem item;
	private ScriptJobUnit editedUnit;
	private IntelliShellScriptPanel unitPanel;
	private boolean modified;

	/** The state a saved task tab is opened from again: the task's id. */
	public static class State extends CompositeBase {

		public State() {
		}

		State(java.util.Map map) {
			super(map);
		}

		@Override
		public String getType() {
			return "IntelliShellScriptTab";
		}

		@Override
		public t3.utils.state.Restorable createRestorable(t3.utils.state.CompositeKind kind) {
			return null;
		}
	}

	/** A tab for a new IntelliShell script task. */
	public static UnitsView create(DTabFolder folder, TabItem tab) {
		// Each new task gets a fresh random id and has no saved item.
		return create(folder, tab, new ScriptJob(UUID.randomUUID()), null);
	}

	/** A tab for the job of a saved IntelliShell script task (null for a new task). */
	public static UnitsView create(DTabFolder folder, TabItem tab, ScriptJob job, IntelliShellScriptItem item) {
		UnitsView view = new UnitsView(folder, tab, job, item);
		// onCreated runs only after the constructor has built the form and filled the list.
		view.onCreated();
		return view;
	}

	UnitsView(DTabFolder folder, TabItem tab, ScriptJob job, IntelliShellScriptItem item) {
		super(folder, tab, TaskType.INTELLISHELL_SCRIPT);
		this.job = job;
		this.item = item;
		build(item == null ? null : item.getName());
		refreshUnits();
	}

	@Override
	protected void createForm(org.eclipse.swt.widgets.Composite form) {
		form.setLayout(new FillLayout());
		SashForm sash = new SashForm(form, SWT.HORIZONTAL | SWT.SMOOTH);

		org.eclipse.swt.widgets.Composite list = new org.eclipse.swt.widgets.Composite(sash, SWT.NONE);
		list.setLayout(GridLayoutBuilder.create().margins(5, 5).build());
		Label title = new Label(list, SWT.NONE);
		title.setText("Units");
		viewer = new TreeViewer(list, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER);
		viewer.getTree().setLayoutData(GridDataBuilder.create().fill(true, true).build());
		viewer.getTree().setHeaderVisible(true);
		viewer.setContentProvider(new ListContentProvider(this));
		TreeViewerColumn unitColumn = new TreeViewerColumn(viewer, SWT.NONE);
		unitColumn.getColumn().setText("Source and target");
		unitColumn.getColumn().setWidth(320);
		unitColumn.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return ((ScriptJobUnit) element).describe();
			}
		});
		TreeViewerColumn filler = new TreeViewerColumn(viewer, SWT.NONE);
		filler.getColumn().setWidth(20);
		filler.setLabelProvider(new BlankLabelProvider(this));
		viewer.getTree().addMouseListener(new EditOnDoubleClickListener(this));
		Menu menu = new Menu(viewer.getTree());
		menu.addMenuListener(new UnitContextMenu(this, menu));
		viewer.getTree().setMenu(menu);

		unitArea = new SourceComposite(this, sash, SWT.NONE);
		unitArea.setLayout(new FillLayout());
		// The list takes 35 parts of the width and the script panel 65.
		sash.setWeights(35, 65);
	}

	/** Adds a unit that runs the script on the source. */
	public void addSource(ExportSourceItem source) {
		// The unit is added to a copy that is then set on the job, so the job's list is swapped
		// whole, never changed in place.
		List<ScriptJobUnit> units = new ArrayList<>(getUnits());
		ScriptJobUnit unit = ScriptJobUnit.create(UUID.randomUUID(), source);
		// Unit numbers start at 1, so with two units the new one becomes Unit 3.
		unit.setUnitNumber(units.size() + 1);
		// A new unit writes to its default file until another is chosen.
		unit.setTarget(new ScriptTarget(DocsView.fromPath(TargetFilePaths.defaultTargetPath(OUTPUT.getOutputFolder(), unit,
				OUTPUT.outputOptions, OUTPUT.getFileNameTemplate()))));
		units.add(unit);
		job.setUnits(units);
		setModified(true);
		refreshUnits();
	}

	/** Shows the task of the saved item. */
	@Override
	public void loadItem(DataItem item) {
		this.item = (IntelliShellScriptItem) item;
		// The job takes a copy of the saved item's list, so adding or removing units here leaves
		// the item's list as it was.
		job.setUnits(new ArrayList<>(this.item.getScriptJob().getUnits()));
		// Any open editor is closed, since its unit belonged to the previous list.
		edit(null);
		refreshUnits();
		// Loading clears the modified flag. setModified(false) does not call markDirty.
		setModified(false);
		loaded(item);
	}

	/** A unit to run, each with a script and a valid target file. */
	@Override
	protected List<String> validateForRun() {
		List<String> errors = new ArrayList<>();
		// An empty job gives one error. Otherwise each unit can add up to two errors, such as
		// "Unit 2 has no script."
		if (getUnits().isEmpty()) {
			errors.add("Add a unit.");
		}
		for (ScriptJobUnit unit : getUnits()) {
			if (unit.getScript() == null || unit.getScript().isBlank()) {
				errors.add("Unit " + unit.getUnitNumber() + " has no script.");
			}
			if (unit.getTarget() == null || !unit.getTarget().isValid()) {
				errors.add("Unit " + unit.getUnitNumber() + " has no valid target file.");
			}
		}
		return errors;
	}

	@Override
	protected DataItem toItem(String name) {
		return new IntelliShellScriptItem(name, job);
	}

	/** Runs a copy of the job's units in the background; each writes its target file. */
	@Override
	protected Running start(OperationListener listener) {
		// The run works on job.copy(), not on the job this tab edits.
		ScriptJob run = job.copy();
		boolean[] stop = new boolean[1];
		new BackgroundTask(() -> {
			List<String> failures = new ArrayList<>();
			long units = TaskService.runScripts(run, failures, () -> stop[0]);
			finished(failures, units);
		}, "IntelliShell script task").start();
		// The returned handle only sets the flag. Stopping acts through the supplier that
		// runScripts was given.
		return () -> stop[0] = true;
	}

	/** Shows a page of the tab: 0 the list of units, 1 the first unit's script. */
	public void selectPage(int page) {
		// Page 1 with no units falls back to focusing the list.
		if (page == 1 && !getUnits().isEmpty()) {
			edit(getUnits().get(0));
		} else {
			viewer.getControl().setFocus();
		}
	}

	/** The unit selected in the list, or null. */
	public ScriptJobUnit getSelectedUnit() {
		Object first = viewer.getStructuredSelection().getFirstElement();
		return first instanceof ScriptJobUnit unit ? unit : null;
	}

	/** The IntelliShell of the unit being edited, or null. */
	public ActivatableWidget getQueryTab() {
		return unitPanel == null || unitPanel.isDisposed() ? null : unitPanel.getUnitPanel();
	}

	/** Edits the first selected unit. */
	void editSelectedUnits() {
		ScriptJobUnit unit = getSelectedUnit();
		if (unit != null) {
			edit(unit);
		}
	}

	void removeSelectedUnits() {
		List<ScriptJobUnit> units = new ArrayList<>(getUnits());
		List<?> selected = viewer.getStructuredSelection().toList();
		// removeAll matches by equals. When no selected unit is in the list, nothing is renumbered
		// or marked modified.
		if (units.removeAll(selected)) {
			// The remaining units are renumbered from 1, so removing Unit 2 of 3 turns the old
			// Unit 3 into Unit 2.
			for (int i = 0; i < units.size(); i++) {
				units.get(i).setUnitNumber(i + 1);
			}
			job.setUnits(units);
			// The editor is closed only when the unit it shows was removed.
			if (selected.contains(editedUnit)) {
				edit(null);
			}
			setModified(true);
			refreshUnits();
		}
	}

	private void edit(ScriptJobUnit unit) {
		// The old editor is disposed before another is built, so the area holds at most one panel.
		for (Control child : unitArea.getChildren()) {
			child.dispose();
		}
		editedUnit = unit;
		// This stays null for edit(null) or when the panel cannot be built, and getQueryTab then
		// returns null.
		unitPanel = null;
		if (unit != null) {
			try {
				// Each edit in the panel marks the tab modified and redraws that unit's row, whose
				// text comes from describe().
				unitPanel = new IntelliShellScriptPanel(unitArea, unit, () -> {
					setModified(true);
					viewer.refresh(unit);
				}, () -> OUTPUT);
			} catch (RuntimeException e) {
				Logger.warn(e, "Could not open the unit {}", unit.describe());
			}
		}
		unitArea.layout(true, true);
	}

	@SuppressWarnings("unchecked")
	List<ScriptJobUnit> getUnits() {
		// List.of() is immutable, and otherwise the job's own list is returned, so callers copy it
		// before adding or removing units.
		return job.getUnits() == null ? List.of() : (List<ScriptJobUnit>) job.getUnits();
	}

	private void refreshUnits() {
		// The viewer gets its own copy, so swapping the job's list later does not change the
		// viewer's input.
		viewer.setInput(new ArrayList<>(getUnits()));
	}

	public ScriptJob getJob() {
		return job;
	}

	public IntelliShellScriptItem getItem() {
		return item;
	}

	public boolean isModified() {
		return modified;
	}

	private void setModified(boolean modified) {
		this.modified = modified;
		// Only setting the flag calls markDirty. Clearing it calls nothing on the tab.
		if (modified) {
			markDirty();
		}
	}

	@Override
	public CompositeBase getState() {
		State state = new State();
		// A new, unsaved task stores a null itemId.
		state.put("itemId", item == null ? null : item.getId().toString());
		return state;
	}
}
