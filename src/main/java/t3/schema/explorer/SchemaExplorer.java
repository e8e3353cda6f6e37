/*
 * Builds a tab that runs a schema analysis of one namespace and shows the result as a tree of
 * fields. The bar's combo, spinner and query text are filled from the namespace's tab options.
 * They are then read by analyze(), which starts an AnalysisJob on a background thread. Each
 * outcome of the job (complete, aborted or failed) goes through show(), which moves back to the UI
 * thread, re-enables Analyze and sets the tree's input. Tree rows are FieldNode records, built on
 * demand from each field's object and array types, and a double-click opens the documents that
 * have that field's path.
 */
package t3.schema.explorer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.bson.Document;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

import app.utils.BackgroundTask;
import t3.datasession.api.DataSession;
import t3.eldanex.gui.model2.QueryOptions;
import t3.reports.target.ViewTarget;
import t3.schema.Namespace;
import t3.schema.SamplingMode;
import t3.schema.analysis.listener.AnalysisListener;
import t3.schema.jobs.analysis.AnalysisJob;
import t3.schema.model.ObjectType;
import t3.schema.model.ArrayType;
import t3.schema.model.FieldTypeCount;
import t3.schema.model.Field;
import t3.utils.logging.TelemetryReporter;
import t3.utils.state.CompositeBase;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.tabs.ConnectionInfo;

/**
 * Analyzes the schema of a collection or view: reads a sample of its documents (random, first,
 * last or all, optionally filtered) and shows each field with its types and how often it is
 * present. Double-clicking a field opens the documents that have it.
 */
public final class SchemaExplorer extends ConnectionInfo {

	/**
	 * The combo labels; each index lines up with MODE_VALUES, so the two arrays must keep the same
	 * order and length.
	 */
	static final String[] MODES = { "Random sample of", "First", "Last", "All documents" };
	static final SamplingMode[] MODE_VALUES = { SamplingMode.RANDOM_DOCS, SamplingMode.FIRST_DOCS, SamplingMode.LAST_DOCS, SamplingMode.ALL_DOCS };

	private final DataSession session;
	private final Namespace namespace;
	private final Combo mode;
	private final Spinner size;
	private final Text query;
	private final Button analyze;
	private final Button stop;
	private final Label status;
	private final TreeViewer fields;
	/**
	 * The job of the analysis in progress, or null when none runs; show() clears it when a result
	 * arrives, so Stop only cancels a live job.
	 */
	private volatile AnalysisJob running;

	/** One field of the result with its dotted path (array elements are addressed through the array's name). */
	record FieldNode(String path, Field field) {
	}

	public static SchemaExplorer create(Composite parent, DataSession session, Namespace namespace) {
		return new SchemaExplorer(parent, session, namespace);
	}

	private SchemaExplorer(Composite parent, DataSession session, Namespace namespace) {
		// For the empty namespace the connection is null; the constructor still builds the whole
		// bar, and Analyze stays disabled at the end.
		super(parent, SWT.NONE, namespace.connection());
		this.session = session;
		this.namespace = namespace;
		setLayout(GridLayoutBuilder.create().margins(8, 8).build());

		Composite bar = new Composite(this, SWT.NONE);
		bar.setLayout(GridLayoutBuilder.create().columns(8).margins(0, 0).build());
		bar.setLayoutData(GridDataBuilder.create().grab(true, false).align(SWT.FILL, SWT.CENTER).build());
		new Label(bar, SWT.NONE).setText(namespace.getCollectionName() == null ? "Open the schema explorer on a collection or view."
				: (namespace.isView() ? "View " : "Collection ") + namespace.getFullName());
		new Label(bar, SWT.NONE).setText("Analyze:");
		mode = new Combo(bar, SWT.READ_ONLY);
		mode.setItems(MODES);
		size = new Spinner(bar, SWT.BORDER);
		// Selection 1000 documents, minimum 1, no decimal digits, arrow step 100 and page step
		// 1000.
		size.setValues(1000, 1, Integer.MAX_VALUE, 0, 100, 1000);
		new Label(bar, SWT.NONE).setText("Query:");
		query = new Text(bar, SWT.BORDER);
		query.setLayoutData(GridDataBuilder.create().grab(true, false).align(SWT.FILL, SWT.CENTER).build());
		analyze = new Button(bar, SWT.PUSH);
		analyze.setText("Analyze");
		analyze.addListener(SWT.Selection, e -> analyze());
		stop = new Button(bar, SWT.PUSH);
		stop.setText("Stop");
		stop.setEnabled(false);
		stop.addListener(SWT.Selection, e -> {
			// Read once into a local, because show() may set the field to null between the check
			// and the cancel.
			AnalysisJob job = running;
			if (job != null) {
				job.cancel();
			}
		});
		// Must come after mode, size and query are created, since it writes into all three.
		applyOptions(namespace);

		status = new Label(this, SWT.NONE);
		status.setLayoutData(GridDataBuilder.create().grab(true, false).align(SWT.FILL, SWT.CENTER).build());

		fields = new TreeViewer(this, SWT.BORDER | SWT.FULL_SELECTION);
		fields.getTree().setHeaderVisible(true);
		fields.getTree().setLayoutData(GridDataBuilder.create().grab(true, true).align(SWT.FILL, SWT.FILL).build());
		fields.setContentProvider(new FieldContentProvider());
		column("Field", 250, node -> node.field().name());
		column("Present in", 100, node -> percent(node.field().presence()));
		column("Types", 400, node -> typesOf(node.field()));
		fields.addDoubleClickListener(e -> openDocumentsWithField());

		// Analysis needs both an open connection and a collection name; the empty namespace has
		// neither.
		analyze.setEnabled(namespace.connection() != null && namespace.getCollectionName() != null);
	}

	/** Takes over the query and scan options of the tab the explorer was opened from. */
	private void applyOptions(Namespace namespace) {
		// Random sample is the default, kept when the tab gave no options.
		mode.select(0);
		if (namespace.getQuery() != null) {
			query.setText(namespace.getQuery());
		}
		QueryOptions options = namespace.getQueryOptions();
		if (options != null) {
			size.setSelection(options.getNumDocsToScan());
			switch (options.getScanMode()) {
				// Both FIRST and QUICK scans map to index 1 ("First"); any scan mode not listed
				// falls back to the random sample.
				case FIRST, QUICK -> mode.select(1);
				case LAST -> mode.select(2);
				case FULL -> mode.select(3);
				default -> mode.select(0);
			}
		}
	}

	private void column(String title, int width, java.util.function.Function<FieldNode, String> text) {
		TreeViewerColumn column = new TreeViewerColumn(fields, SWT.LEFT);
		column.getColumn().setText(title);
		column.getColumn().setWidth(width);
		column.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return text.apply((FieldNode) element);
			}
		});
	}

	@Override
	public String getDatabaseName() {
		return namespace.getDatabaseName();
	}

	@Override
	public String getCollectionName() {
		return namespace.getCollectionName();
	}

	/** Starts the analysis in the background with the chosen options. */
	void analyze() {
		// A combo with nothing chosen returns -1; Math.max turns it into 0, the random sample.
		SamplingMode sampling = MODE_VALUES[Math.max(0, mode.getSelectionIndex())];
		// A blank query means no filter and is sent as "{}"; the telemetry flag below reports a
		// filter only when the text differs from "{}".
		String filter = query.getText().isBlank() ? "{}" : query.getText();
		TelemetryReporter.INSTANCE.logRanAnalysisInSchemaExplorer(sampling.name(), size.getSelection(), false, !"{}".equals(filter), false);
		// Each listener callback hands its result and a status text to show(), so the bar is reset
		// however the job ends.
		AnalysisJob job = new AnalysisJob(namespace, filter, "{}", sampling, size.getSelection(), true, new AnalysisListener() {
			@Override
			public void onComplete(t3.schema.model.SchemaAnalysisResult results) {
				show(results, "Analyzed " + results.docsAnalyzed() + " of " + results.totalDocs() + " documents in " + results.durationMs() + " ms");
			}

			@Override
			public void onAbort(t3.schema.model.SchemaAnalysisResult partialResults, String reason) {
				show(partialResults, reason + " after " + partialResults.docsAnalyzed() + " documents");
			}

			@Override
			public void onError(t3.schema.model.SchemaAnalysisResult partialResults, String errorMessage, Throwable throwable) {
				show(partialResults, "Analysis failed: " + errorMessage);
			}
		});
		// Set before the task starts so Stop can reach the job from the first moment; the buttons
		// flip so only one analysis runs from this tab.
		running = job;
		analyze.setEnabled(false);
		stop.setEnabled(true);
		status.setText("Analyzing " + namespace.getFullName() + "...");
		new BackgroundTask(job, "SchemaExplorer " + namespace.getFullName()).start();
	}

	private void show(t3.schema.model.SchemaAnalysisResult results, String message) {
		// The listener is called on the background thread; a tab already closed gets nothing, and
		// getDisplay() is not called on a disposed widget.
		if (isDisposed()) {
			return;
		}
		getDisplay().asyncExec(() -> {
			// Checked again inside the runnable because the tab may close between queuing and
			// running it.
			if (isDisposed()) {
				return;
			}
			running = null;
			analyze.setEnabled(true);
			stop.setEnabled(false);
			status.setText(message);
			fields.setInput(results);
			// Opens the top-level fields one level, showing the fields of their embedded
			// documents.
			fields.expandToLevel(2);
		});
	}

	/** Opens the documents that have the selected field, through the data session. */
	private void openDocumentsWithField() {
		Object selected = ((IStructuredSelection) fields.getSelection()).getFirstElement();
		if (selected instanceof FieldNode node && session != null) {
			// The filter asks for the field's dotted path to exist, e.g. path "address.city" gives
			// {"address.city": {"$exists": true}}; MongoDB matches such a path inside array
			// elements too.
			Document filter = new Document(node.path(), new Document("$exists", true));
			session.openReport(new ViewTarget(namespace, filter), null, getManager());
		}
	}

	static String percent(double share) {
		// The share is a fraction: 0.253 gives "25.3 %". Locale.ROOT keeps a dot as the decimal
		// mark whatever the user's locale.
		return String.format(Locale.ROOT, "%.1f %%", share * 100);
	}

	/** The types of a field with the share of its values each has, the most frequent first. */
	static String typesOf(Field field) {
		// Sorting a copy leaves the field's own list in its order.
		List<FieldTypeCount> types = new ArrayList<>(field.types());
		// Descending by count, so counts 30 and 10 put the first type before the second, giving
		// e.g. "... 75.0 %, ... 25.0 %".
		types.sort((a, b) -> Long.compare(b.count(), a.count()));
		return types.stream().map(t -> t.fieldType().getDescription() + " " + percent(t.frequency())).collect(Collectors.joining(", "));
	}

	/** The fields below a field: those of its embedded documents and of the documents in its arrays. */
	static List<FieldNode> children(FieldNode parent) {
		List<FieldNode> children = new ArrayList<>();
		addChildren(parent.path(), parent.field(), children);
		return children;
	}

	private static void addChildren(String path, Field field, List<FieldNode> children) {
		for (FieldTypeCount type : field.types()) {
			if (type instanceof ObjectType object) {
				for (Field child : object.fields()) {
					// At the root the path is empty, so a child is its bare name; below it the
					// name is appended with a dot, "address" plus "city" giving "address.city".
					children.add(new FieldNode(path.isEmpty() ? child.name() : path + "." + child.name(), child));
				}
			} else if (type instanceof ArrayType array && array.elementField() != null) {
				// An array adds no path step: the fields of the documents in it are listed under
				// the array's own path, and nested arrays recurse the same way.
				addChildren(path, array.elementField(), children);
			}
		}
	}

	private static final class FieldContentProvider implements ITreeContentProvider {
		@Override
		public Object[] getElements(Object input) {
			// The analysis result's root field is wrapped in a FieldNode with an empty path, so
			// its children become the top-level rows.
			return children(new FieldNode("", ((t3.schema.model.SchemaAnalysisResult) input).rootField)).toArray();
		}

		@Override
		public Object[] getChildren(Object parent) {
			return children((FieldNode) parent).toArray();
		}

		@Override
		public Object getParent(Object element) {
			return null;
		}

		@Override
		public boolean hasChildren(Object element) {
			// Builds the whole child list just to test emptiness, so it costs as much as
			// getChildren.
			return !children((FieldNode) element).isEmpty();
		}
	}

	/** The explorer is opened from the tree or a query tab each time; it is not kept with the session. */
	@Override
	public CompositeBase getState() {
		// Null means nothing of this tab is saved; the explorer is built anew from a namespace
		// each time.
		return null;
	}
}
