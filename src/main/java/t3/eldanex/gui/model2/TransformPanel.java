/*
 * Edits one reschema unit's ExportPlan. A background scan merges every source document's fields
 * into a source schema and counts the type of each field path; the finished scan stores both in
 * the plan. The tree shows the plan's target schemas with their field changes as children. Buttons
 * and menu add targets (copies of the source fields, or one document per element of an array),
 * add, remove or retype fields, reset targets, or pass the plan to the owning ToolbarPanel to run.
 * Selection and focus are reported to the owner so its buttons and current unit stay in step.
 */
package t3.eldanex.gui.model2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.pmw.tinylog.Logger;

import app.utils.BackgroundTask;
import app.utils.connman.MongoServerConnection;
import app.utils.connman.MongoConnectionManager;
import t3.eldanex.gui.model2.schema.ExportSchemaTransformation;
import t3.eldanex.gui.model2.schema.FieldChange;
import t3.eldanex.gui.model2.schema.TargetSchema;
import t3.eldanex.gui.panel.dialog.AddFieldDialog;
import t3.utils.document.DocumentAttribute;
import t3.utils.document.DocumentNode;
import t3.utils.document.FieldType;
import t3.utils.gui.TypeComboBox;
import t3.utils.gui.connection.MessageDialogs;
import t3.utils.gui.dialog.ModelDialog;
import t3.utils.swt.GridDataBuilder;
import t3.utils.logging.TelemetryReporter;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.transfer.task.source.RowSource;

/**
 * One reschema unit: its source (scanned to learn the source's fields and their types) and its
 * target collections, each with the fields its documents get. Targets are added as copies of the
 * source's fields or as one document per element of a source array; fields are added from the
 * source or blank, removed, or given another type.
 */
public class TransformPanel extends Composite {

	final ToolbarPanel owner;
	final ExportPlan plan;
	final int unitNumber;
	private final TreeViewer viewer;
	private final Label sourceLabel;
	private final Label scanLabel;
	private final Button addFieldButton;
	private final Button changeTypeButton;
	private final Button removeButton;
	/**
	 * Count of rows read by the running scan; written by the scan thread and read for the progress
	 * label.
	 */
	private volatile int scanned;
	/**
	 * Set while a scan runs; further scan requests are ignored until finishScan clears it.
	 */
	private volatile boolean scanning;
	/**
	 * Progress timer of the running scan; cancelled when the scan ends or the panel is disposed.
	 */
	private Timer scanTimer;

	/**
	 * Builds a header (source name, scan status, Scan Source), a seven-column button row, and a
	 * two-column tree whose Type column is editable. The viewer's input is the plan; the content
	 * provider ignores that argument and reads the plan's targets. The first handleSelection call
	 * sets the buttons for the empty selection.
	 */
	public TransformPanel(Composite parent, ToolbarPanel owner, ExportPlan plan, int unitNumber) {
		super(parent, SWT.NONE);
		this.owner = owner;
		this.plan = plan;
		this.unitNumber = unitNumber;
		setLayout(GridLayoutBuilder.create().margins(5, 5).build());

		Composite header = new Composite(this, SWT.NONE);
		header.setLayout(GridLayoutBuilder.create().columns(3).margins(0, 0).build());
		header.setLayoutData(GridDataBuilder.create().grab(true, false).align(SWT.FILL, SWT.CENTER).build());
		sourceLabel = new Label(header, SWT.NONE);
		sourceLabel.setText("Source: " + plan.getSource().getDisplayName());
		scanLabel = new Label(header, SWT.NONE);
		scanLabel.setLayoutData(GridDataBuilder.create().grab(true, false).align(SWT.FILL, SWT.CENTER).build());
		button(header, "Scan Source", null).addSelectionListener(new RefreshListener(this));

		Composite buttons = new Composite(this, SWT.NONE);
		buttons.setLayout(GridLayoutBuilder.create().columns(7).margins(0, 0).build());
		button(buttons, "Add Target...", "New collection with the fields of the source").addSelectionListener(new FirstActionSelectionListener(this));
		button(buttons, "Add Array Target...", "New collection with one document per element of a source array").addSelectionListener(new ThirdActionSelectionListener(this));
		addFieldButton = button(buttons, "Add Field...", "Adds a field to the selected target");
		addFieldButton.addSelectionListener(new SecondActionSelectionListener(this));
		changeTypeButton = button(buttons, "Change Type...", "Gives the selected field another type");
		changeTypeButton.addListener(SWT.Selection, e -> openTypeEditor());
		removeButton = button(buttons, "Remove", "Removes the selected target or field");
		removeButton.addSelectionListener(new RemoveListener(this));
		button(buttons, "Reset", "Gives every target the source's fields again").addSelectionListener(new ResetListener(this));
		button(buttons, "Run Unit", "Writes the targets of this unit").addSelectionListener(new ApplyListener(this));

		viewer = new TreeViewer(this, SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE);
		viewer.getTree().setHeaderVisible(true);
		viewer.getTree().setLayoutData(GridDataBuilder.create().grab(true, true).align(SWT.FILL, SWT.FILL).build());
		viewer.setContentProvider(new TargetContentProvider());
		TreeViewerColumn name = new TreeViewerColumn(viewer, SWT.LEFT);
		name.getColumn().setText("Target / Field");
		name.getColumn().setWidth(420);
		name.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return describe(element);
			}
		});
		TreeViewerColumn type = new TreeViewerColumn(viewer, SWT.LEFT);
		type.getColumn().setText("Type");
		type.getColumn().setWidth(200);
		type.setLabelProvider(new ChangeLabelProvider(this));
		type.setEditingSupport(new TransformEditingSupport(this, viewer));
		viewer.addSelectionChangedListener(e -> handleSelection(e.getStructuredSelection()));
		viewer.getTree().addKeyListener(new EscapeKeyListener(this, viewer.getTree()));
		viewer.getTree().addFocusListener(new FocusGainedListener(this));

		Menu menu = new Menu(viewer.getTree());
		MenuItem addField = new MenuItem(menu, SWT.PUSH);
		addField.setText("Add Field...");
		addField.addSelectionListener(new FourthActionSelectionListener(this));
		MenuItem close = new MenuItem(menu, SWT.PUSH);
		close.setText("Close Unit");
		close.addSelectionListener(new CloseListener(this));
		viewer.getTree().setMenu(menu);

		viewer.setInput(plan);
		handleSelection(viewer.getStructuredSelection());
		// Stops the timer if the panel is disposed while a scan runs.
		addDisposeListener(e -> stopScanTimer());
	}

	private Button button(Composite parent, String text, String tooltip) {
		Button button = new Button(parent, SWT.PUSH);
		button.setText(text);
		button.setToolTipText(tooltip);
		return button;
	}

	/** A target as its collection (and array root), a field as its name and where its value comes from. */
	String describe(Object element) {
		// Take a field with source path price seen as one type in 80 of 100 scanned documents and
		// as another in 20. It reads "price ← price (… 80%, … 20%)", highest share first. A null
		// source path reads "new field", and an empty one "the element", as array targets use for
		// a scalar element.
		if (element instanceof ExportSchemaTransformation root && root.isRootEnabled()) {
			return root + "  (one document per element of " + root.getRootPath() + ")";
		}
		if (element instanceof FieldChange field) {
			String from = field.getSourcePath() == null ? "new field" : field.getSourcePath().isEmpty() ? "the element" : field.getSourcePath();
			Map<FieldType, Double> types = (Map<FieldType, Double>) plan.getTypeBreakdown().get(field.getSourcePath());
			return field.getFieldName() + "  \u2190 " + from + (types == null ? "" : "  (" + breakdown(types) + ")");
		}
		return String.valueOf(element);
	}

	/**
	 * Sorted by share, largest first; each share is rounded to a whole percent, so 0.333 shows as
	 * 33%.
	 */
	private static String breakdown(Map<FieldType, Double> types) {
		return types.entrySet().stream().sorted((a, b) -> Double.compare(b.getValue(), a.getValue()))
				.map(e -> e.getKey().getDescription() + " " + Math.round(e.getValue() * 100) + "%").collect(Collectors.joining(", "));
	}

	/** The targets of the unit, as the plan keeps them. */
	private List<TargetSchema> targets() {
		// A copy, so callers can change the map while walking the list, as resetPanel does.
		return new ArrayList<>((java.util.Collection<TargetSchema>) plan.getSchemasMap().values());
	}

	/** Shows the targets again after they changed. */
	void refreshTargets() {
		viewer.refresh();
		viewer.expandAll();
	}

	/** The target the selection is in, or the only target. */
	TargetSchema selectedTarget() {
		// A selected field leads to its target through the plan's map. With nothing selected, the
		// only target is used when there is exactly one, otherwise the result is null.
		Object selected = viewer.getStructuredSelection().getFirstElement();
		if (selected instanceof TargetSchema target) {
			return target;
		}
		if (selected instanceof FieldChange field) {
			return (TargetSchema) plan.getSchemasMap().get(field.getTarget());
		}
		List<TargetSchema> targets = targets();
		return targets.size() == 1 ? targets.get(0) : null;
	}

	/**
	 * Add Field needs a target, and Remove needs any selection. Change Type needs a field that is
	 * not read-only and not _id, the same test openTypeEditor makes. The owner then updates its
	 * toolbar.
	 */
	void handleSelection(IStructuredSelection selection) {
		Object selected = selection.getFirstElement();
		addFieldButton.setEnabled(selectedTarget() != null);
		changeTypeButton.setEnabled(selected instanceof FieldChange field && !field.isReadOnly() && !"_id".equals(field.getFieldName()));
		removeButton.setEnabled(selected != null);
		owner.refreshState();
	}

	/**
	 * Focus makes this the unit the toolbar's Add Field acts on.
	 */
	void onFocusGained() {
		owner.setCurrentUnit(this);
	}

	// ---- scanning the source ----

	/** Scans the source again (in the background) to learn its fields and their types. */
	void refreshView() {
		// Without an open connection for the source only a hint is shown and no scan starts.
		MongoServerConnection connection = MongoConnectionManager.getInstance().getConnection(plan.getSource().getConnectionId());
		if (connection == null) {
			scanLabel.setText("Connect to " + plan.getSource().getConnectionLabel() + " to scan the source.");
			return;
		}
		if (scanning) {
			return;
		}
		scanning = true;
		// The count restarts at zero. The daemon timer fires after 250 ms and then every 250 ms,
		// and does not keep the application alive.
		scanned = 0;
		QueryOptions options = plan.getScanConfig();
		scanTimer = new Timer("ReschemaScan", true);
		scanTimer.schedule(new RefreshTask(this), 250, 250);
		new BackgroundTask(() -> {
			DocumentAttribute schema = new DocumentAttribute();
			Map<String, Map<FieldType, Integer>> counts = new HashMap<>();
			String failure = null;
			// Reads rows in the plan's scan mode and limit, for example a random sample of N. Each
			// row is merged into the schema and counted by path. An error ends the scan and only
			// its message is passed on.
			try (RowSource rows = plan.getSource().openViewWithMode(connection, options.getScanMode(), options.getNumDocsToScan())) {
				rows.open();
				while (rows.hasNext()) {
					DocumentAttribute row = rows.next();
					merge(schema, row);
					count(row, counts);
					scanned++;
				}
			} catch (RuntimeException e) {
				Logger.warn(e, "Scanning the reschema source failed");
				failure = e.getMessage();
			}
			// Copied into effectively final locals for the UI lambda.
			String error = failure;
			int total = scanned;
			SwtUtils.asyncExec(this, () -> finishScan(schema, counts, total, error));
		}, "ReschemaScan " + unitNumber).start();
	}

	/** Shows the progress of a running scan. */
	void runScheduledRefresh() {
		if (!isDisposed() && scanning) {
			scanLabel.setText("Scanned " + scanned + " documents...");
		}
	}

	private void stopScanTimer() {
		if (scanTimer != null) {
			scanTimer.cancel();
			scanTimer = null;
		}
	}

	/**
	 * Runs on the UI thread. On an error only the label changes and the plan keeps its previous
	 * schema and breakdown.
	 */
	private void finishScan(DocumentAttribute schema, Map<String, Map<FieldType, Integer>> counts, int total, String error) {
		scanning = false;
		stopScanTimer();
		if (error != null) {
			scanLabel.setText("The source cannot be scanned: " + error);
			return;
		}
		Map typeBreakdown = new HashMap();
		counts.forEach((path, types) -> {
			Map<FieldType, Double> shares = new HashMap<>();
			// Each share is a count over all scanned documents: a path of one type in 80 of 100
			// documents gets 0.8. A field missing from some documents has shares that add up to
			// less than 1.
			types.forEach((type, count) -> shares.put(type, total == 0 ? 0 : (double) count / total));
			typeBreakdown.put(path, shares);
		});
		plan.setSourceSchema(schema);
		plan.setTypeBreakdown(typeBreakdown);
		scanLabel.setText("Scanned " + total + " documents, " + schema.getChildren().size() + " top-level fields");
		// A first scan that found documents gives a unit without targets one mirror target named
		// after the source, such as orders_reschema.
		if (plan.getSchemasMap().isEmpty() && total > 0) {
			addTarget(plan.getSource().getCollection() + "_reschema", null);
		}
		viewer.refresh();
		viewer.expandAll();
		owner.updateView();
	}

	/** Adds the fields of the document that the schema does not have yet, at every depth of embedded documents. */
	static void merge(DocumentNode schema, DocumentNode document) {
		// The first document holding a field decides its copy. With {a: {x: 1}} and then {a: {y:
		// 2}}, a ends up with both x and y; if a later document holds a as a string, nothing of it
		// is merged. Arrays are never descended into, so their elements stay as first copied. A
		// new field needs the schema node to be a MessageNode for the cast.
		for (DocumentNode field : document.getChildren()) {
			DocumentNode known = schema.getChild(field.getName());
			if (known == null) {
				((t3.utils.document.MessageNode) schema).addChild(field.copy());
			} else if (known instanceof t3.utils.document.MessageNode && field.getType() == known.getType() && field.getType() != FieldType.ARRAY) {
				merge(known, field);
			}
		}
	}

	/** Counts the type of each field (paths through embedded documents, not into arrays). */
	static void count(DocumentAttribute row, Map<String, Map<FieldType, Integer>> counts) {
		// Paths with a numeric segment are skipped: tags.0 and items.3.name are left out, while
		// tags and address.city are counted, so array elements get no entries of their own.
		for (DocumentNode field : row.getFields(false)) {
			String path = field.getPath();
			if (path.matches(".*(^|\\.)\\d+(\\.|$).*")) {
				continue;
			}
			counts.computeIfAbsent(path, p -> new HashMap<>()).merge(field.getType(), 1, Integer::sum);
		}
	}

	// ---- targets and fields ----

	/** Adds a target collection (in the source's database) with the source's fields, or of one array's elements. */
	private void addTarget(String collection, String arrayPath) {
		// A key the plan already holds stops with a message. Plain targets mirror the source
		// schema. Array targets take their fields from the first element of that array in the
		// source schema. An embedded document gives one field per key, named and sourced the same;
		// anything else gives a single field "value" with an empty source path, meaning the
		// element itself. UNKNOWN as target type keeps the source's type.
		DataSource source = plan.getSource();
		CollectionOnConnection action = new CollectionOnConnection(source.getConnectionId(), source.getDatabase(), collection);
		if (plan.getSchemasMap().containsKey(action)) {
			MessageDialogs.showInfo(getShell(), "Add Target", "The unit already writes to " + collection + ".");
			return;
		}
		TargetSchema target;
		if (arrayPath == null) {
			target = TargetSchema.mirror(action, plan.getSourceSchema());
		} else {
			target = new ExportSchemaTransformation(action, arrayPath, true);
			DocumentNode array = plan.getSourceSchema().resolvePathString(arrayPath);
			DocumentNode element = array == null || array.getChildren().isEmpty() ? null : array.getChildren().get(0);
			if (element != null && element.hasChildren()) {
				for (DocumentNode field : element.getChildren()) {
					target.addField(new FieldChange(action, field.getName(), field.getName(), FieldType.UNKNOWN, false));
				}
			} else {
				target.addField(new FieldChange(action, "value", "", FieldType.UNKNOWN, false));
			}
		}
		plan.getSchemasMap().put(action, target);
		TelemetryReporter.INSTANCE.logReschemaAddedTarget(true);
		viewer.refresh();
		viewer.expandAll();
	}

	/**
	 * The validator rejects blank names and names holding '$'. The answer comes back trimmed, or
	 * null when the dialog is cancelled.
	 */
	private String askCollectionName(String title, String initial) {
		InputDialog dialog = new InputDialog(getShell(), title, "Name of the target collection:", initial,
				text -> text == null || text.isBlank() ? "Enter a collection name" : text.contains("$") ? "A collection name cannot hold '$'" : null);
		return dialog.open() == Window.OK ? dialog.getValue().trim() : null;
	}

	/** Add Target: a new collection with the source's fields. */
	void performFirstAction() {
		String name = askCollectionName("Add Target", plan.getSource().getCollection() + "_reschema");
		if (name != null) {
			addTarget(name, null);
		}
	}

	/** Add Field: a field from the source or a blank one, on the selected target. */
	void performSecondAction() {
		TargetSchema target = selectedTarget();
		if (target == null) {
			return;
		}
		// Before any scan the dialog gets an empty schema. A field picked from the source keeps
		// its path as source path; without one the field is new and blank.
		DocumentAttribute schema = plan.getSourceSchema() != null ? plan.getSourceSchema() : new DocumentAttribute();
		AddFieldDialog dialog = new AddFieldDialog(getShell(), schema, target.getFieldNames());
		if (dialog.open() != Window.OK) {
			return;
		}
		DocumentNode from = dialog.getSelectedField();
		target.addField(new FieldChange(target.getAction(), dialog.getFieldName(), from == null ? null : from.getPath(),
				dialog.getFieldType(), false));
		viewer.refresh();
		viewer.expandAll();
	}

	/** Add Array Target: one document per element of a source array. */
	void performThirdAction() {
		// Array targets need the scanned schema to find array fields.
		if (plan.getSourceSchema() == null) {
			MessageDialogs.showInfo(getShell(), "Add Array Target", "Scan the source first.");
			return;
		}
		List<String> arrays = new ArrayList<>();
		for (DocumentNode field : plan.getSourceSchema().getFields(false)) {
			// Lists array fields that are not inside other arrays, using the same numeric-segment
			// test as count.
			if (field.getType() == FieldType.ARRAY && !field.getPath().matches(".*(^|\\.)\\d+(\\.|$).*")) {
				arrays.add(field.getPath());
			}
		}
		if (arrays.isEmpty()) {
			MessageDialogs.showInfo(getShell(), "Add Array Target", "The source has no array fields.");
			return;
		}
		// One-element holder the anonymous model writes the chosen path into; it starts at the
		// first array found.
		String[] path = { arrays.get(0) };
		ModelDialog choose = new ModelDialog(getShell(), new ModelDialog.Model() {
			private TypeComboBox<String> combo;

			@Override
			public String getTitle() {
				return "Add Array Target";
			}

			@Override
			public void createContents(Composite parent, Runnable changed) {
				new Label(parent, SWT.NONE).setText("Array whose elements become the documents of the target:");
				combo = new TypeComboBox<>(parent, arrays, String::toString);
				combo.select(path[0]);
			}

			@Override
			public boolean isComplete() {
				return true;
			}

			@Override
			public void commit() {
				path[0] = combo.getSelectedValue();
			}
		});
		if (choose.open() != Window.OK) {
			return;
		}
		// The proposed name joins the collection and the path, with dots turned into underscores:
		// array items.list of orders proposes orders_items_list.
		String name = askCollectionName("Add Array Target", plan.getSource().getCollection() + "_" + path[0].replace('.', '_'));
		if (name != null) {
			addTarget(name, path[0]);
		}
	}

	/** Gives the selected field another type ("No change" keeps the source's type). */
	void openTypeEditor() {
		Object selected = viewer.getStructuredSelection().getFirstElement();
		if (!(selected instanceof FieldChange field) || field.isReadOnly() || "_id".equals(field.getFieldName())) {
			return;
		}
		List<FieldType> types = new ArrayList<>();
		// UNKNOWN comes first and is shown as "No change".
		types.add(FieldType.UNKNOWN);
		types.addAll(List.of(FieldType.getSelectableTypes()));
		// Holder for the dialog's choice, starting at the field's current target type.
		FieldType[] chosen = { field.getTargetType() };
		ModelDialog dialog = new ModelDialog(getShell(), new ModelDialog.Model() {
			private TypeComboBox<FieldType> combo;

			@Override
			public String getTitle() {
				return "Change type of " + field.getFieldName();
			}

			@Override
			public void createContents(Composite parent, Runnable changed) {
				combo = new TypeComboBox<>(parent, types, t -> t == FieldType.UNKNOWN ? "No change" : t.getDescription());
				combo.select(chosen[0]);
			}

			@Override
			public boolean isComplete() {
				return true;
			}

			@Override
			public void commit() {
				chosen[0] = combo.getSelectedValue();
			}
		});
		if (dialog.open() == Window.OK) {
			field.setTargetType(chosen[0]);
			// Redraws only this row, so the Type column shows the new type.
			viewer.update(field, null);
		}
	}

	void removeSelected() {
		// A field is removed from the target its owner key maps to, and a target is removed from
		// the plan by its key. With nothing selected the tree is only refreshed.
		Object selected = viewer.getStructuredSelection().getFirstElement();
		if (selected instanceof FieldChange field) {
			((TargetSchema) plan.getSchemasMap().get(field.getTarget())).removeField(field);
		} else if (selected instanceof TargetSchema target) {
			plan.getSchemasMap().remove(target.getAction());
		}
		viewer.refresh();
	}

	/** Every target gets the source's fields again (array targets those of the array's elements). */
	void resetPanel() {
		// Each target is dropped and then added again under the same collection through addTarget,
		// so the duplicate check passes; an array target keeps its array path. Changed types and
		// added or removed fields are lost.
		for (TargetSchema target : targets()) {
			plan.getSchemasMap().remove(target.getAction());
			String collection = target.getAction().getCollection();
			if (target instanceof ExportSchemaTransformation root && root.isRootEnabled()) {
				addTarget(collection, root.getRootPath());
			} else {
				addTarget(collection, null);
			}
		}
		viewer.refresh();
		viewer.expandAll();
	}

	/** Runs this unit: writes its targets. */
	void applyChanges() {
		// The owner's guard applies: nothing starts while another run is in progress.
		owner.runUnits(List.of(this));
	}

	void closePanel() {
		owner.closeUnit(this);
	}

	/**
	 * Two levels: targets at the top and their field changes below them; fields find their parent
	 * through the plan's map.
	 */
	private final class TargetContentProvider implements ITreeContentProvider {
		@Override
		public Object[] getElements(Object input) {
			return targets().toArray();
		}

		@Override
		public Object[] getChildren(Object parent) {
			return parent instanceof TargetSchema target ? target.getFields().toArray() : new Object[0];
		}

		@Override
		public Object getParent(Object element) {
			return element instanceof FieldChange field ? plan.getSchemasMap().get(field.getTarget()) : null;
		}

		@Override
		public boolean hasChildren(Object element) {
			return element instanceof TargetSchema target && !target.getFields().isEmpty();
		}
	}
}
