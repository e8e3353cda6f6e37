/*
 * Runs test vector searches against one index from a non-blocking dialog, in one of two modes.
 * When the docs selector is collapsed, the query is built from the chosen auto-embed field and the
 * typed text; when it is expanded, the pipeline text is parsed instead, and the text row is
 * disabled and cleared. Searches run asynchronously through SearchIndexService, and each outcome,
 * failure or exception becomes a SearchStatus that is shown back on the UI thread as documents, an
 * error and a warning. The searching flag blocks overlapping runs, and the splitter weights are
 * recomputed as sections expand, collapse or resize.
 */
package app.searchindex.ui;

import com.mongodb.MongoNamespace;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.pmw.tinylog.Logger;

import t3.common.oidc.Either;
import t3.common.oidc.Left;
import t3.common.oidc.Right;
import t3.searchindex.CommandFailure;
import t3.searchindex.SearchIndexService;
import app.vectorsearch.VectorSearchIndexEntry;
import app.vectorsearch.IndexEntry;
import app.vectorsearch.PipelineParser;
import app.vectorsearch.SearchQuery;
import app.vectorsearch.VectorQueryTextExtractor;
import app.vectorsearch.VectorSearchQuery;
import app.utils.FlagStringDecoder;
import app.utils.connman.MongoServerConnection;
import t3.utils.gui.connection.BaseDialog;
import t3.utils.gui.panels.NotificationStyle;
import app.utils.hex.JsonDocumentReader;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.ToolBarFinder;

/**
 * Dialog for running test vector searches against one index.
 */
public final class TestVectorSearchDialog extends BaseDialog {

	private static final String TITLE_PREFIX = "Test Vector Search \u2013 ";
	static final String NOT_ENABLED_MESSAGE = "Search is not enabled on this deployment.";
	/**
	 * Shown as the warning when results are cut to the first 100 and that page converted without
	 * error.
	 */
	static final String TRUNCATED_NOTE = "Showing the first 100 documents. "
		+ "Use the Aggregation Editor to see all results.";
	private static final String FIELD_TOOLTIP = "Field to search";
	private static final String QUERY_FROM_PIPELINE_NOTE = "The query text is set in the aggregation pipeline below";
	private static final int SEARCH_BUTTON_PADDING = 24;
	private static final int MAX_FIELD_WIDTH = 200;

	/**
	 * With the checkbox selected the limit is 30,000 ms, shown in the label as 30 sec.
	 */
	static final long EXECUTION_LIMIT_MS = 30_000;

	private final MongoServerConnection connection;
	private final MongoNamespace namespace;
	private final String displayName;
	private final List<String> fieldNames;
	private final List<String> searchPaths;

	private Combo fieldCombo;
	private Text queryText;
	private Button searchButton;
	private Button limitTimeCheck;
	private TemplatesEditorPanel docsSelector;
	private CollapsibleSection resultsPane;
	private SashForm splitter;
	/**
	 * The splitter's default sash width, kept so refreshLayout can restore it after setting it to
	 * zero.
	 */
	private int sashWidth;
	private MessageBanner errorLabel;
	private MessageBanner warningLabel;
	private VectorSearchView vectorResultsView;
	private final SearchIndexService searchService;

	/**
	 * True from the start of a search until its outcome is shown; runSearch ignores requests while
	 * it is set.
	 */
	private boolean searching;

	public TestVectorSearchDialog(Shell parentShell, MongoServerConnection connection, MongoNamespace namespace, VectorSearchIndexEntry index)
	{
		super(parentShell);
		this.connection = connection;
		this.namespace = namespace;
		// The decoded name is used both in the title and as the index name in every query.
		this.displayName = FlagStringDecoder.decode(index.getName());
		this.fieldNames = index.getAutoEmbedPaths();
		this.searchPaths = index.getFilterPaths();
		setShellStyle(SWT.DIALOG_TRIM | SWT.MAX | SWT.RESIZE);
		// open returns immediately, so the parent window stays usable while the dialog is shown.
		setBlockOnOpen(false);
		setTitle(TITLE_PREFIX + displayName);
		centerWithSize(900, 650);
		setMinimumSize(SwtUtils.scaleX(640), SwtUtils.scaleY(420));
		searchService = new SearchIndexService();
	}

	@Override
	protected Control createDialogArea(Composite parent)
	{
		Composite area = (Composite) super.createDialogArea(parent);

		Composite container = new Composite(area, SWT.NONE);
		container.setLayout(GridLayoutBuilder.create().margins(8, 8).spacing(0, 10).build());
		container.setLayoutData(GridDataBuilder.create().grab(true, true).build());

		buildQueryRow(container);
		buildResultsArea(container);
		buildTimeLimit(container);
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent)
	{
		createButton(parent, IDialogConstants.CLOSE_ID, IDialogConstants.CLOSE_LABEL, false);
	}

	@Override
	protected void buttonPressed(int buttonId)
	{
		if (buttonId == IDialogConstants.CLOSE_ID) {
			close();
		} else {
			super.buttonPressed(buttonId);
		}
	}

	private void buildQueryRow(Composite parent)
	{
		Composite row = new Composite(parent, SWT.NONE);
		// A third column is needed only when a field combo is shown, which happens with two or
		// more auto-embed fields.
		row.setLayout(GridLayoutBuilder.create().columns(fieldNames.size() >= 2 ? 3 : 2).spacing(8, 0).build());
		row.setLayoutData(GridDataBuilder.create().grab(true, false).build());

		if (fieldNames.size() >= 2) {
			buildFieldCombo(row);
		}
		queryText = new Text(row, SWT.BORDER | SWT.SINGLE);
		queryText.setMessage("Enter a text query");
		queryText.addListener(SWT.Modify, event -> refreshSearchButton());
		// DefaultSelection fires when Enter is pressed in the single-line text, starting a search
		// just like the button does.
		queryText.addListener(SWT.DefaultSelection, event -> runSearch());
		searchButton = new Button(row, SWT.PUSH);
		searchButton.setText("Search");
		// Disabled until refreshSearchButton finds query text.
		searchButton.setEnabled(false);
		searchButton.addListener(SWT.Selection, event -> runSearch());

		// Natural button width plus 24 pixels of padding, used as the width hint.
		int buttonWidth = SwtUtils.adjustWidth(searchButton.computeSize(SWT.DEFAULT, SWT.DEFAULT).x) + SEARCH_BUTTON_PADDING;
		queryText.setLayoutData(GridDataBuilder.create().grab(true, false).align(SWT.FILL, SWT.CENTER).build());
		searchButton.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.CENTER).hint(buttonWidth, SWT.DEFAULT).build());
	}

	private void buildFieldCombo(Composite row)
	{
		fieldCombo = (Combo) ToolBarFinder.COMBO.create(row);
		fieldCombo.setItems(fieldNames.toArray(new String[0]));
		fieldCombo.select(0);
		fieldCombo.setToolTipText(FIELD_TOOLTIP);
		// The combo's natural width is capped at 200, so a natural 260 becomes 200 and a natural
		// 150 stays 150.
		int comboWidth = Math.min(SwtUtils.adjustWidth(fieldCombo.computeSize(SWT.DEFAULT, SWT.DEFAULT).x),
			MAX_FIELD_WIDTH);
		fieldCombo.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.CENTER).hint(comboWidth, SWT.DEFAULT).build());
	}

	private void buildTimeLimit(Composite parent)
	{
		limitTimeCheck = new Button(parent, SWT.CHECK);
		limitTimeCheck.setText("Limit execution time to " + TimeUnit.MILLISECONDS.toSeconds(EXECUTION_LIMIT_MS) + " sec");
		// The time limit is applied by default.
		limitTimeCheck.setSelection(true);
		limitTimeCheck.setLayoutData(GridDataBuilder.create().build());
	}

	private void buildResultsArea(Composite parent)
	{
		splitter = new SashForm(parent, SWT.VERTICAL);
		splitter.setLayoutData(GridDataBuilder.create().grab(true, true).build());
		// Read before refreshLayout can set the sash width to zero.
		sashWidth = splitter.getSashWidth();
		// The panel gets a supplier of the current simple query rendered as pipeline JSON, plus
		// callbacks to refresh the search button and relayout.
		docsSelector = new TemplatesEditorPanel(splitter, this::currentPipelineJson,
			this::refreshSearchButton, this::refreshLayout);
		docsSelector.setTemplatesAction(this::openPipelineEditor);

		resultsPane = new CollapsibleSection(splitter, IndexTabSection.RESULTS);
		resultsPane.addToggleButton(true);
		Composite results = resultsPane.getBody();
		results.setLayout(GridLayoutBuilder.create().spacing(0, 10).build());
		errorLabel = new MessageBanner(results, NotificationStyle.ERROR);
		warningLabel = new MessageBanner(results, NotificationStyle.WARNING);
		buildVectorResults(results);
		resultsPane.setToggleListener(this::refreshLayout);
		refreshLayout();
		// When both sections report fixed, the sash stays visible and resizing keeps the current
		// weights; otherwise weights are recomputed on every resize.
		splitter.addListener(SWT.Resize, event -> {
			if (!currentLayout().bothFixed()) {
				updateWeights();
			}
		});
	}

	private ColumnWeights currentLayout()
	{
		return new ColumnWeights(docsSelector.isExpanded(), resultsPane.isExpanded());
	}

	private void refreshLayout()
	{
		// The sash is visible only when both sections report fixed; otherwise its width is zero.
		splitter.setSashWidth(currentLayout().bothFixed() ? sashWidth : 0);
		updateWeights();
		splitter.layout(true, true);
	}

	private void updateWeights()
	{
		Rectangle area = splitter.getClientArea();
		// An expanded section contributes 0, while a collapsed one contributes its measured height
		// at the current width; ColumnWeights turns these and the client height into sash weights.
		int topHeight = docsSelector.isExpanded()
			? 0
			: docsSelector.computeHeight(area.width);
		int resultsHeight = resultsPane.isExpanded()
			? 0
			: resultsPane.computeSize(area.width, SWT.DEFAULT, true).y;
		splitter.setWeights(currentLayout().computeWidths(topHeight, resultsHeight, area.height));
	}

	private void buildVectorResults(Composite parent)
	{
		vectorResultsView = new VectorSearchView(parent);
		vectorResultsView.setLayoutData(GridDataBuilder.create().grab(true, true).build());
		vectorResultsView.setConnection(connection);
		vectorResultsView.setExpandable(false);
		vectorResultsView.setDatabase(namespace.getDatabaseName());
		vectorResultsView.setCollection(namespace.getCollectionName());
		// Starts with an empty result list.
		vectorResultsView.showResults(List.of());
	}

	private void runSearch()
	{
		// Does nothing while a search is running or when the active mode's source text is blank.
		if (searching || !hasQuery(docsSelector.isExpanded(), queryText.getText(), docsSelector.getText())) {
			return;
		}
		Either<String, SearchQuery> request = buildSearchRequest();
		// A pipeline parse error is shown without entering the searching state, so the button
		// stays usable.
		if (request.isLeft()) {
			resultsPane.expand();
			warningLabel.setMessage(null);
			errorLabel.setMessage(request.getLeft());
			return;
		}
		searching = true;
		refreshSearchButton();
		errorLabel.setMessage(null);
		warningLabel.setMessage(null);
		resultsPane.expand();
		vectorResultsView.showSearching();

		// The checkbox is read when the search starts, so toggling it mid-search affects only the
		// next run.
		SearchQuery query = applyTimeLimit(request.getRight(), limitTimeCheck.getSelection());
		// toOutcome and the conversion run on the completion thread; only showOutcome is
		// marshalled to the UI thread through asyncExec on queryText. Exceptions are wrapped in
		// CommandFailure, so every path produces a SearchStatus.
		searchService.testSearchIndexAsync(connection, namespace, query)
			.thenApply(result -> result.isLeft()
				? SearchStatus.forDeployment(result.getLeft())
				: toOutcome(query, result.getRight()))
			.exceptionally(error -> SearchStatus.forDeployment(new CommandFailure(error)))
			.thenAccept(status -> SwtUtils.asyncExec(queryText, (Runnable) () -> showOutcome(status)));
	}

	private Either<String, SearchQuery> buildSearchRequest()
	{
		// A collapsed docs selector means simple mode, which uses the field and the typed text.
		if (!docsSelector.isExpanded()) {
			VectorSearchQuery query = currentRequest();
			return new Right<>(SearchQuery.of(query));
		}
		Either<String, List<Document>> parse = PipelineParser.parse(docsSelector.getText());
		if (parse.isLeft()) {
			return new Left<>(parse.getLeft());
		}
		// In pipeline mode the parsed stages go to SearchQuery.ofLimited together with the index
		// name.
		return new Right<>(SearchQuery.ofLimited(displayName, parse.getRight()));
	}

	private void openPipelineEditor()
	{
		String text = docsSelector.getText();
		// The vector path found in the pipeline text is preferred when extractVectorPath returns
		// one; otherwise the selected field is used.
		String vectorPath = VectorQueryTextExtractor.extractVectorPath(text, fieldNames).orElse(selectedField());
		VectorSearchQuery request = new VectorSearchQuery(displayName, vectorPath,
			VectorQueryTextExtractor.extractQueryText(text));
		TemplatePickerDialog dialog = new TemplatePickerDialog(getShell(),
			(Function<IndexEntry, String>) service -> PipelineParser.toJsonString(service.build(request, fieldNames, searchPaths)));
		dialog.open();
		// The pipeline text is replaced only when the user chose a template.
		dialog.getChosenText().ifPresent(docsSelector::setText);
	}

	private VectorSearchQuery currentRequest()
	{
		return new VectorSearchQuery(displayName, selectedField(), queryText.getText());
	}

	private String selectedField()
	{
		// An index of -1 makes selectOrFirst fall back to the first field.
		int index = SwtUtils.isDisposed(fieldCombo) ? -1 : fieldCombo.getSelectionIndex();
		return selectOrFirst(fieldNames, index);
	}

	static String selectOrFirst(List<String> fieldNames, int selectedIndex)
	{
		// Examples: no fields returns the empty string; with three fields, 1 returns the second
		// and 5 or -1 returns the first.
		if (fieldNames.isEmpty()) {
			return "";
		}
		return selectedIndex >= 0 && selectedIndex < fieldNames.size()
			? fieldNames.get(selectedIndex)
			: fieldNames.get(0);
	}

	private String currentPipelineJson()
	{
		// The simple-mode query as pipeline JSON, which the docs selector shows as its starting
		// text.
		return PipelineParser.toJsonString(currentRequest().toPipeline());
	}

	private void showOutcome(SearchStatus status)
	{
		// Cleared before refreshSearchButton so the button can be enabled again.
		searching = false;
		refreshSearchButton();
		// The view may be disposed if the dialog closed before the search finished.
		if (!SwtUtils.isDisposed(vectorResultsView)) {
			vectorResultsView.showResults(status.getItems());
		}
		errorLabel.setMessage(status.getMessage());
		warningLabel.setMessage(status.getFilter());
	}

	private void refreshSearchButton()
	{
		if (!canRefresh()) {
			return;
		}
		boolean hasQuery = hasQuery(docsSelector.isExpanded(), queryText.getText(), docsSelector.getText());
		searchButton.setEnabled(!searching && hasQuery);
		syncQueryEnabled();
	}

	private boolean canRefresh()
	{
		// refreshSearchButton can be reached before buildResultsArea assigns docsSelector, for
		// example from the query text's Modify listener.
		if (docsSelector == null) {
			return false;
		}
		return !SwtUtils.isDisposed(searchButton) && !SwtUtils.isDisposed(queryText);
	}

	private void syncQueryEnabled()
	{
		boolean editable = !docsSelector.isExpanded();
		// Acts only when the mode changes. Clearing the text fires Modify and calls
		// refreshSearchButton again, but by then the enabled state already matches, so it does not
		// recurse further.
		if (queryText.getEnabled() != editable) {
			queryText.setEnabled(editable);
			queryText.setToolTipText(editable ? null : QUERY_FROM_PIPELINE_NOTE);
			queryText.setText("");
			setFieldEnabled(editable);
		}
	}

	private void setFieldEnabled(boolean enabled)
	{
		if (!SwtUtils.isDisposed(fieldCombo)) {
			fieldCombo.setEnabled(enabled);
		}
	}

	static SearchQuery applyTimeLimit(SearchQuery query, boolean limitTime)
	{
		// Example: with the limit on, a query gets maxTimeMs 30000; with it off, the query is
		// returned unchanged.
		return limitTime ? query.withMaxTimeMs(EXECUTION_LIMIT_MS) : query;
	}

	static boolean hasQuery(boolean pipelineMode, String queryText, String pipelineText)
	{
		// Only the active mode's text counts: in pipeline mode a blank pipeline gives false even
		// if query text is typed.
		String source = pipelineMode ? pipelineText : queryText;
		return source != null && !source.isBlank();
	}

	static SearchStatus toOutcome(SearchQuery query, List<Document> documents)
	{
		// Results over the query's limit are cut to the first 100 documents, matching
		// TRUNCATED_NOTE.
		if (!query.exceedsLimit(documents.size())) {
			return toOutcomeFromDocs(documents);
		}
		SearchStatus page = toOutcomeFromDocs(documents.subList(0, 100));
		// The truncation warning is added only when the page has no error message.
		return page.getMessage() == null ? page.withFilter(TRUNCATED_NOTE) : page;
	}

	static SearchStatus toOutcomeFromDocs(List<Document> documents)
	{
		List<Document> items = new ArrayList<>();
		try {
			// Conversion is all or nothing: if any document fails, the converted items are dropped
			// and an error status is returned.
			for (Document document : documents) {
				items.add(JsonDocumentReader.convert(document));
			}
			return new SearchStatus(items);
		} catch (Exception error) {
			Logger.error(error, "Failed to convert vector search results");
			return SearchStatus.forDeployment(new CommandFailure(error));
		}
	}

}
