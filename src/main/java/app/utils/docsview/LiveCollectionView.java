package app.utils.docsview;

import java.util.Arrays;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

import app.utils.DocsOptions;
import app.utils.DocumentQueryResult;
import app.utils.Feature;
import app.utils.connman.MongoServerConnection;
import app.utils.hex.JsonDocumentReader;
import t3.eldanex.gui.querybuilder.ActivatableWidget;
import t3.eldanex.gui.querybuilder.CopyContext;
import t3.utils.conversion.ConversionException;
import t3.utils.export.ExportJsonMode;
import t3.utils.mongo.json.parse.ProjectionParser;
import t3.utils.query.FindQueryParser;
import t3.utils.query.find.FindQuery;
import t3.utils.query.state.FindQueryState;
import t3.utils.settings.AiSettingsChecker;

/**
 * The documents view of a collection tab: a query bar (query, projection, sort, skip and limit),
 * the results in tree, table or JSON view with paging, and the document actions of
 * {@link DocsPanel}. Running a query reads its first page; moving past the pages read so far reads
 * the next batch from the still open cursor.
 * <p>
 * The program's collection tab builds on this view (adding saved queries, the AI helper and the
 * saved tab state).
 */
public class LiveCollectionView extends FeatureGatedView {

	/** Results the view warns at and the most it reads for one query. */
	private static final int WARN_AT = 100_000;
	private static final int MAX_DOCUMENTS = 1_000_000;

	protected Composite queryBar;
	protected Text queryEditor;
	protected Text projectionEditor;
	protected Text sortEditor;
	protected Spinner skipEditor;
	protected Spinner limitEditor;
	protected Button runButton;
	protected Composite resultsPane;
	protected Label statusBar;
	/** The Visual Query Builder beside the results; null until it is first shown. */
	private CopyContext queryBuilder;
	/** The column beside the view's rows with the Visual Query Builder and the AI helper; null until one is first shown. */
	private Composite sidePane;

	/**
	 * No feature gate and the default query type.
	 */
	public LiveCollectionView(Composite parent, Object host, MongoServerConnection connection, String database,
			String collection) {
		this(parent, host, connection, database, collection, null, DocsQueryType.DEFAULT);
	}

	/**
	 * @param feature the feature the view needs (null for none)
	 */
	public LiveCollectionView(Composite parent, Object host, MongoServerConnection connection, String database,
			String collection, Feature feature, DocsQueryType queryType) {
		super(parent, SWT.NONE, host, (DocsOptions) new app.utils.hex.MongoConverter(), feature);
		setConnection(connection);
		setDatabase(database);
		setCollection(collection);
		setLayout(new GridLayout(1, false));
		// The query bar must stay the first child, because the side pane is placed before child 1
		// and spans the rows after it.
		createQueryBar(this);
		createControls(this);
		viewPane = new DocsView(this, queryType, this, jsonFormatter);
		viewPane.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// The views are built here, so the view shown first is the default of the settings.
		viewPane.showResults(false, false, false, t3.utils.settings.AiSettingsChecker.getInstance().getDefaultViewType(),
				ExportJsonMode.JSON_MONGO_SHELL);
		resultsPane = viewPane;
		attachViewListeners();
		buildBottomBar(this);
		statusBar = infoLabel;
	}

	private void createQueryBar(Composite parent) {
		queryBar = new Composite(parent, SWT.NONE);
		queryBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Six columns: the query label and its field spanning five fill the first row.
		queryBar.setLayout(new GridLayout(6, false));
		queryEditor = field(queryBar, "Query", "{}", 5);
		projectionEditor = field(queryBar, "Projection", "", 1);
		sortEditor = field(queryBar, "Sort", "", 1);
		new Label(queryBar, SWT.NONE).setText("Skip");
		skipEditor = new Spinner(queryBar, SWT.BORDER);
		// SWT's Spinner defaults to a maximum of 100, so the limit is raised to let any int skip
		// fit.
		skipEditor.setMaximum(Integer.MAX_VALUE);
		new Label(queryBar, SWT.NONE).setText("Limit");
		limitEditor = new Spinner(queryBar, SWT.BORDER);
		limitEditor.setMaximum(Integer.MAX_VALUE);
		runButton = new Button(queryBar, SWT.PUSH);
		runButton.setText("Run");
		runButton.addListener(SWT.Selection, e -> runQuery());
		// Enter in the query field runs the query too; the other fields need the Run button.
		queryEditor.addListener(SWT.DefaultSelection, e -> runQuery());
	}

	private static Text field(Composite bar, String label, String initial, int span) {
		new Label(bar, SWT.NONE).setText(label);
		final Text text = new Text(bar, SWT.BORDER | SWT.SINGLE);
		text.setText(initial);
		final GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		data.horizontalSpan = span;
		text.setLayoutData(data);
		return text;
	}

	// ---- the query ----

	public void setQuery(String query, String projection, String sort, int skip, int limit) {
		queryEditor.setText(query == null ? "" : query);
		projectionEditor.setText(projection == null ? "" : projection);
		sortEditor.setText(sort == null ? "" : sort);
		// A negative skip or limit becomes 0, which buildQuery treats as unset.
		skipEditor.setSelection(Math.max(skip, 0));
		limitEditor.setSelection(Math.max(limit, 0));
	}

	public String getQueryText() {
		return queryEditor.getText();
	}

	@Override
	public String getDefaultQuery() {
		return queryEditor == null ? "" : queryEditor.getText();
	}

	private static Document parse(String text) throws ConversionException {
		// A blank field gives an empty document, meaning no filter, sort or projection.
		if (text == null || text.isBlank()) {
			return new Document();
		}
		return JsonDocumentReader.toDocument(new ProjectionParser().parse(text, true));
	}

	/** The query of the query bar, or null (with the error shown) when a field does not parse. */
	public FindQuery buildQuery() {
		try {
			final FindQuery query = FindQuery.create(getConnection(), getDatabase(), getCollection())
					.withFilterAndSort(parse(queryEditor.getText()), parse(sortEditor.getText()))
					.withProjection(parse(projectionEditor.getText()));
			// 0 means no skip and, below, no limit, so neither is set on the query then.
			if (skipEditor.getSelection() > 0) {
				query.skip(skipEditor.getSelection());
			}
			if (limitEditor.getSelection() > 0) {
				query.limit(limitEditor.getSelection());
			}
			return query;
		} catch (ConversionException e) {
			// One field that does not parse stops the whole query.
			showErrorDialog("Query", "The query could not be read: " + e.getMessage(), e);
			return null;
		}
	}

	/** Runs the query of the query bar; the first page is shown when it arrives. */
	public void runQuery() {
		if (getConnection() == null || !checkFeatureAccess()) {
			return;
		}
		final FindQuery query = buildQuery();
		if (query == null) {
			return;
		}
		// Old results are dropped and paging restarts at the first page before the new request
		// goes out.
		clearResults();
		this.pageOffset = 0;
		// The state keeps the bar's raw skip, limit and query text, zeros included.
		final RequestHandle request = new RequestHandle(new FindQueryState(getDatabase(), getCollection(),
				query.getFilter(), query.getProjection(), query.getSort(), skipEditor.getSelection(),
				limitEditor.getSelection(), queryEditor.getText()));
		showStatus("Running query...", true);
		// Reads one page now; WARN_AT and MAX_DOCUMENTS bound the whole result.
		setCurrentRequest(controller.query(getConnection(), query, getPageSize(), WARN_AT, MAX_DOCUMENTS, this,
				request, false));
	}

	/**
	 * Shows the Visual Query Builder beside the results, or hides it: IntelliShell's builder, which
	 * starts from the query of the query bar; its query, projection and sort go into the query bar
	 * and its Run runs the query.
	 */
	public void toggleVisualQuery() {
		// The first call builds the builder from the bar's query, and a query that does not parse
		// leaves nothing built. Later calls only toggle visibility.
		if (queryBuilder == null) {
			final FindQuery query = buildQuery();
			if (query == null) {
				return;
			}
			// The builder writes its query as it is being set up; the query bar takes it from then on.
			final CopyContext builder = CopyContext.create(getSidePane(), this::getConnection, this::runQuery, null,
					find -> takeBuilderQuery((String) find), this::toggleVisualQuery);
			// moveAbove(null) makes the builder the first child of the side pane.
			builder.moveAbove(null);
			builder.setDatabase(getDatabase());
			builder.setCollections(ActivatableWidget.collectionNames(getConnection(), getDatabase()));
			builder.setCollection(getCollection());
			builder.setQuery(query);
			queryBuilder = builder;
		} else {
			final boolean show = !queryBuilder.getVisible();
			queryBuilder.setVisible(show);
			((GridData) queryBuilder.getLayoutData()).exclude = !show;
		}
		// Done on every toggle so that the side column goes away when nothing in it is visible.
		layoutSidePane();
	}

	/**
	 * The column right of the view's rows where the Visual Query Builder and the AI helper are shown
	 * (made the first time): below the query bar and the index hint, the results have too little
	 * height to share with either.
	 */
	protected Composite getSidePane() {
		if (sidePane == null) {
			sidePane = new Composite(this, SWT.NONE);
			sidePane.setLayout(new GridLayout(1, false));
			final GridData data = new GridData(SWT.FILL, SWT.FILL, false, true);
			// Fixed width, and no horizontal grab, so the results keep the rest of the width.
			data.widthHint = 580;
			sidePane.setLayoutData(data);
			// Placed right after the query bar, so with two columns it is the first row's second
			// cell.
			sidePane.moveAbove(getChildren()[1]);
		}
		return sidePane;
	}

	/**
	 * Shows the side column while the builder or the AI helper in it is shown: the first row's second
	 * cell, spanning all the rows.
	 */
	protected void layoutSidePane() {
		// getSidePane must have run first; sidePane is null before that.
		final boolean shown = Arrays.stream(sidePane.getChildren()).anyMatch(Control::getVisible);
		final GridData data = (GridData) sidePane.getLayoutData();
		data.exclude = !shown;
		// Spans every row but its own child, for example span 4 with five children.
		data.verticalSpan = getChildren().length - 1;
		sidePane.setVisible(shown);
		((GridLayout) getLayout()).numColumns = shown ? 2 : 1;
		layout(true, true);
	}

	/** Puts the query, projection and sort of the builder's find query into the query bar. */
	private void takeBuilderQuery(String find) {
		// queryBuilder is still null while toggleVisualQuery sets the builder up, so the builder's
		// first writes are dropped.
		if (queryBuilder == null) {
			return;
		}
		try {
			final FindQuery query = FindQueryParser.parse(find);
			if (query != null) {
				// Skip and limit stay as in the bar, while a missing projection or sort clears its
				// field.
				setQuery(query.getQuery(), query.hasProjection() ? query.getProjection().toJson() : "",
						query.hasSort() ? query.getSort().toJson() : "", skipEditor.getSelection(),
						limitEditor.getSelection());
			}
		} catch (ConversionException e) {
			// the query bar keeps its query
		}
	}

	/**
	 * Shows the page from the documents read so far, reading the next batch first when the page
	 * goes past them and the cursor is still open.
	 */
	@Override
	public void requestPage(final int index, final int count) {
		if (!checkFeatureAccess()) {
			return;
		}
		final DocumentQueryResult result = this.resultSet;
		// More is read only while the cursor is open and the page is outside the documents read.
		// Otherwise the page is shown from what is there, which may be short.
		if (result != null && result.isCursorOpen() && !this.addedDocuments.contains(index, count)) {
			final RequestHandle request = new RequestHandle(result.getQueryState());
			showStatus("Loading documents...", true);
			// Reads at least a page, and more when the page asked for is larger.
			setCurrentRequest(controller.fetchMore(getConnection(), result, Math.max(count, getPageSize()), this,
					request));
			return;
		}
		displayPage(index, count);
	}

	/** Runs the query again and shows its first page. */
	@Override
	public void refresh() {
		// Skipped once disposed, since running the query reads the editors.
		if (!isDisposed()) {
			runQuery();
		}
	}

	@Override
	public void onPageChanged(final int offset, final int limit) {
		// Offset and limit are ignored: any page change runs the whole query again from the first
		// page.
		refresh();
	}

	/** Redraws the results without reading them again. */
	@Override
	public void refreshView() {
		super.refreshView();
	}

	/** Shows the current page again from the documents read. */
	public void reloadPage() {
		// Uses the current offset and page size without reading; a page past the documents read is
		// not fetched.
		displayPage(this.pageOffset, getPageSize());
	}

	/** The run button of the toolbar. */
	public void handleSelection() {
		runQuery();
	}

	@Override
	protected boolean isExtraControlsEnabled() {
		// Extra controls are enabled only when AI settings are available.
		return AiSettingsChecker.getInstance() != null;
	}

	public DocsView getViewPane() {
		return viewPane;
	}
}
