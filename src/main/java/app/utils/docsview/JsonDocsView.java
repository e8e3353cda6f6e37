package app.utils.docsview;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.eclipse.jface.text.Region;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.pmw.tinylog.Logger;

import t3.eldanex.gui.json.JsonViewNotice;
import app.utils.BlobMode;
import app.utils.DocsOptions;
import app.utils.OffsetMaps;
import t3.utils.accessibility.AccessibilityUtil;
import t3.utils.actions.MenuAction;
import t3.utils.actions.ShortcutBinder;
import t3.utils.shortcuts.ShortcutTable;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.document.DocumentAttribute;
import t3.utils.document.DocumentContainer;
import t3.utils.document.DocumentNode;
import t3.utils.document.FieldType;
import t3.utils.export.ExportJsonMode;
import t3.utils.editor.EditorLanguage;
import t3.utils.editor.widgets.CodeEditor;

/**
 * Visualization component for the JSON result views. Creates a menu to be used
 * for a text area, provides a context menu, language support for JSON syntax
 * and basic text editing functionality.
 */
public class JsonDocsView extends Composite implements ReadOnlyStatus {

	public static final String JSON_PURE_DESCRIPTION = String.format("The [%s] format shows documents as pure JSON. MongoDB specific types are omitted and values might lose accuracy.",
	                                                                 ExportJsonMode.JSON_PURE_MULTILINE.value());

	/**
	 * The marker shifts every offset of its document. render and mapSelection both add its length.
	 */
	private static final String NEW_DOCUMENT_MARKER = "// Newly added document\n";

	final DocumentMenu textView;

	/** Notices shown above the text, by the format they describe. */
	private final Map<JsonViewNotice, org.eclipse.swt.widgets.Label> notices = new HashMap<>();

	/**
	 * The text that was set as document to the text view. Used to determine if
	 * data changed.
	 */
	private String renderedText;

	/**
	 * Text view listener to highlight hidden values.
	 */
	private final HighlightPresentationListener highlighter =
			new HighlightPresentationListener(ThemeColors.getHiddenValueColor());

	/**
	 * The JSON export format to be used.
	 */
	private ExportJsonMode exportFormat = ExportJsonMode.JSON_MONGO_SHELL;

	/**
	 * StyledText#doMouseLocationChange(int, int, boolean) accessor.
	 */
	private Method mouseLocationMethod;

	/**
	 * Callback for the menu actions triggered by the user.
	 */
	protected final CommandHandler host;

	/**
	 * Data source of the documents.
	 */
	protected DocsOptions dataSource;

	/**
	 * Offsets of the document starts, mapped to the documents.
	 */
	protected TreeMap documentStarts = new TreeMap();

	/**
	 * Start and exclusive end offset of each document in the view text.
	 */
	protected HashMap documentBounds = new HashMap();

	/**
	 * @param parent     to attach the component to
	 * @param style      to be forwarded to the base class
	 * @param parentView to use for callbacks
	 * @param source     to use for document access
	 */
	public JsonDocsView(Composite parent, int style, CommandHandler parentView, DocsOptions source) {
		super(parent, style);

		this.host = parentView;
		this.dataSource = source;
		// Resolved once when the view is built. If SWT lacks the method, construction fails right
		// away instead of at the first click.
		mouseLocationMethod = JsonDocsView.findMouseLocationMethod();

		setLayout(GridLayoutBuilder.create().numColumns(1).makeColumnsEqual(false).spacing(0, 0).margins(0, 0, 0, 0).build());

		// document view
		textView = createTextView();
		textView.getTextArea().addTextPresentationListener(highlighter);
		// renderedText is still null here, so nothing is shown until the first render.
		refreshText();

		// shortcuts + menu actions
		var collectionActions = createMenuActions(parentView);
		ShortcutBinder.bind(textView.getTextArea().getTextWidget(), collectionActions);

		AccessibilityUtil.addName(textView.getTextArea().getTextWidget(), "DOCS_JSON_VIEW_TEXT");
		registerListeners(parentView);
	}

	/**
	 * Obtains accessor to the private SWT method {@code StyledText.doMouseLocationChange(int x, int y, boolean select)}.
	 */
	private static Method findMouseLocationMethod() {
		try {
			var method = StyledText.class.getDeclaredMethod("doMouseLocationChange", int.class, int.class, boolean.class);
			method.setAccessible(true);
			return method;
		} catch (NoSuchMethodException e) {
			throw new RuntimeException("Could not obtain accessor to private SWT method 'StyledText." +
					                           "doMouseLocationChange(int,int,boolean)'. Please update the " +
					                           "method doMouseLocationChange() accordingly to reflect the latest " +
					                           "changes in SWT.", e);
		}
	}

	/**
	 * Creates the JSON text view.
	 */
	private DocumentMenu createTextView() {
		var docsview = new DocumentMenu(this, this, 0, EditorLanguage.JAVA_JSON, 1029);
		docsview.setLayoutData(GridDataBuilder.create().span(4, 4).grab(true, true).build());

		return docsview;
	}

	private void registerListeners(CommandHandler parentView) {
		var textWidget = textView.getTextArea();
		textWidget.getTextWidget().addSelectionListener(new TextSelectionListener(this, parentView));
		textWidget.getTextWidget().addMouseListener(new RightClickListener(this, parentView));
	}

	@Override
	public boolean isReadOnly() {
		return host.isReadOnly();
	}

	@Override
	public boolean isAvailable() {
		return host.isAvailable();
	}

	/**
	 * Adjusts the caret position.
	 */
	final void adjustCaret(int x, int y, boolean triggersSelect) {
		try {
			// A failing reflective call is only logged, so caret placement can silently stop
			// working.
			mouseLocationMethod.invoke(textView.getTextArea().getTextWidget(), x, y, triggersSelect);
		} catch (Exception e) { // NOSONAR
			Logger.error(e, "Could not adjust caret based on mouse coordinates.");
		}
	}

	/**
	 * Returns the context menu for this view.
	 */
	public Menu getContextMenu() {
		return textView.getContextMenu();
	}

	/**
	 * Sets the rendered text and enacts a change action.
	 */
	private void setRenderedText(String text) {
		renderedText = text;
		refreshText();
	}

	/**
	 * Call this to enact a change of the rendered text.
	 */
	private void refreshText() {
		// Guards the call from the constructor, which runs before any text has been rendered.
		if (textView == null || renderedText == null) {
			return;
		}
		textView.setContent(renderedText);
	}

	/**
	 * Adds a focus listener to the text widget to receive FocusIn and FocusOut
	 * events.
	 *
	 * @param listener the listener which should be notified
	 */
	public void addTextFocusListener(FocusListener listener) {
		var textArea = textView.getTextArea().getTextWidget();
		if (textArea == null || textArea.isDisposed()) {
			return;
		}
		textArea.addFocusListener(listener);
	}

	/** Tells the listener when the text gets or loses the focus. */
	public void setFocusListener(FocusListener listener) {
		if (listener != null) {
			addTextFocusListener(listener);
		}
	}

	public DocumentMenu getTextView() {
		return textView;
	}

	/**
	 * Draws the json view of the provided document container on the JSON tab.
	 *
	 * @param container    to be shown
	 * @param keepPosition if <code>true</code>, returned to the previous position
	 *                     after drawing
	 */
	public void render(DocumentContainer container, boolean keepPosition) {
		if (container == null) {
			return;
		}

		// build docs text and attach the docs themselves to the text
		var docsText = new StringBuilder();
		// Absolute position in docsText where the current document, including its marker, begins.
		var offset = 0;
		documentStarts.clear();
		documentBounds.clear();
		var regionDocuments = new HashMap<Region, DocumentNode>();
		var bhArea = RegionSet.builder();
		try {
			for (var j = 0; j < container.getDocuments().size(); j++) {
				var doc = (DocumentAttribute) container.getDocuments().get(j);

				// prepend a marker line for newly added documents
				var newDocString = newDocumentMarker(doc);
				docsText.append(newDocString);

				// text of a single document needs a new line at the end
				var offsets = buildOffsetMaps(doc);
				// The trailing line break is counted in the document bounds and in the running
				// offset.
				var dat = offsets.text + "\n";
				docsText.append(dat);

				// Hidden ranges are shifted past the marker line, because the converter offsets
				// start at the JSON text.
				bhArea.collectRanges(doc, offsets, offset + newDocString.length());
				// Keys are the offsets of the marker line, not of the JSON text. The bounds end is
				// exclusive and includes the line break.
				documentStarts.put(offset, doc);
				documentBounds.put(doc, new Point(offset, offset + newDocString.length() + dat.length()));

				// map the regions of object ids to their nodes
				var ids = (List<DocumentNode>) doc.collectByType(FieldType.OBJECT_ID, true);
				for (var id : ids) {
					var idOffset = (Integer) offsets.starts.get(id);
					var idLength = (Integer) offsets.ends.get(id);
					if (idOffset != null && idLength != null) {
						// The ends map holds end offsets, so the region length is end minus start.
						var region = new Region(offset + newDocString.length() + idOffset, idLength - idOffset);
						regionDocuments.put(region, id);
					}
				}
				offset += newDocString.length() + dat.length();
			}
		} catch (OutOfMemoryError e) {
			// On out-of-memory the page text is replaced by a notice, and no documents or hidden
			// ranges are kept.
			System.gc();
			docsText = new StringBuilder("Current page is too large for JSON view.\n\nPlease switch to tree or table view.");
			documentStarts.clear();
			documentBounds.clear();
			bhArea = RegionSet.builder();
		}

		// set new text if it has changed
		var text = docsText.toString();
		var bounds = bhArea.build();
		// When the text is unchanged, only the highlighting is refreshed. Folds, scroll position
		// and the text stay as they are.
		if (text.equals(renderedText)) {
			applyPresentation(bounds);
			return;
		}
		// Read before the text is replaced, so keepPosition can restore it.
		var startLine = textView.getTextArea().getTopIndex();

		// fold all documents except for the first one
		Set<Integer> foldedOffsets;
		// In mongoexport format nothing is folded. In all other formats every document except the
		// first one is folded.
		if (exportFormat.equals(ExportJsonMode.JSON_MONGOEXPORT)) {
			foldedOffsets = Collections.emptySet();
		} else if (documentStarts.isEmpty()) {
			foldedOffsets = Collections.emptySet();
		} else {
			var firstDocument = documentStarts.firstKey();
			// tailSet excludes the first key, which leaves the starts of all later documents.
			foldedOffsets = new HashSet<>(documentStarts.navigableKeySet().tailSet(firstDocument, false));
		}

		// update folds, highlighting and text
		textView.setFoldedStarts(foldedOffsets);
		// The new ranges are set before the text changes, so the new text is drawn with them.
		highlighter.setState(bounds);
		setRenderedText(text);
		textView.setDocumentText(text, false);
		textView.setFoldedStarts(foldedOffsets);
		textView.setRegionDocuments(regionDocuments);
		if (keepPosition) {
			textView.getTextArea().setTopIndex(startLine);
		}
	}

	/**
	 * Applies hidden ranges to the text area without updating the text and folds
	 * for this view.
	 */
	private void applyPresentation(RegionSet bhArea) {
		// Redraws only when setState returns true.
		if (highlighter.setState(bhArea)) {
			textView.getTextArea().invalidateTextPresentation();
		}
	}

	/**
	 * Marker line shown above a newly added document, empty otherwise.
	 */
	private static String newDocumentMarker(DocumentAttribute node) {
		// The marker is shown when the node's expanded flag is set.
		return node.added ? NEW_DOCUMENT_MARKER : "";
	}

	/**
	 * Converts given document to offset maps of the current export json mode.
	 */
	private OffsetMaps buildOffsetMaps(DocumentAttribute doc) {
		// With the setting on, the converter also cuts off objects and arrays, not only binary
		// blobs.
		var blobMode = Boolean.getBoolean("3t.jsonView.cutOffObjectsAndArrays")
		               ? BlobMode.CUT_OFF_BINARY_BLOBS_OBJECTS_ARRAYS
		               : BlobMode.CUT_OFF_BINARY_BLOBS;
		return dataSource.converterFor(exportFormat).convert(doc, blobMode);
	}

	/**
	 * Sets the export JSON mode that should be used for further use in output of
	 * the text view.
	 */
	public void setExportFormat(ExportJsonMode mode) {
		exportFormat = mode;
	}

	/**
	 * Returns the first selected document, or {@code null} if no selection
	 * exists.
	 *
	 * @return tree document
	 */
	public DocumentAttribute getSelectedDocument() {
		var result = getSelectedDocuments();
		if (result.isEmpty()) {
			return null;
		}
		return (DocumentAttribute) result.get(0);
	}

	/**
	 * Returns the currently selected documents.
	 */
	public List getSelectedDocuments() {
		var result = new ArrayList<DocumentAttribute>();
		var selectedArea = textView.getTextArea().getSelectedRange();
		// Converts the selection from offset and length to start and exclusive end.
		var adjustedArea = new Point(selectedArea.x, selectedArea.x + selectedArea.y);
		for (var entry : (Set<Map.Entry>) documentStarts.entrySet()) {
			int start = (Integer) entry.getKey();
			var end = ((Point) documentBounds.get(entry.getValue())).y;
			// A document counts as selected when the selection crosses its start, crosses its end,
			// or begins inside it. So a bare caret inside a document selects it. A selection that
			// ends exactly at a document start does not.
			if (adjustedArea.x < start && adjustedArea.y > start //
					|| adjustedArea.y > end && adjustedArea.x < end //
					|| adjustedArea.x >= start && adjustedArea.x < end) {
				result.add((DocumentAttribute) entry.getValue());
			}
		}
		return result;
	}

	/**
	 * Returns a new list of the currently selected documents.
	 */
	public List copySelectedDocuments() {
		var selected = new ArrayList<DocumentAttribute>();
		for (var node : (List<DocumentAttribute>) getSelectedDocuments()) {
			selected.add(node);
		}
		return selected;
	}

	/**
	 * Returns a new empty list.
	 */
	public List getEmptySelection() {
		return new ArrayList();
	}

	public int getSelectionCount() {
		return getSelectedDocuments().size();
	}

	private boolean hasMultipleSelection() {
		return getSelectionCount() > 1;
	}

	/**
	 * @return the menu state for the current selection
	 */
	CollectionFeatures getMenuState() {
		var sel = new CollectionFeatures(this);
		var hasMultipleSelection = hasMultipleSelection();

		// Export is offered whenever at least one document is shown, independent of the selection.
		sel.setExportDocuments(!documentStarts.isEmpty());
		sel.setRefresh(true);
		sel.setAddDocument(true);

		// disabled unless enabled by the selection below
		sel.setRefreshDocument(false);
		sel.setCopyDocument(false);
		sel.setCopyValue(false);

		if (hasMultipleSelection) {
			sel.setRemoveMultiple(true);
			sel.setCopyMultipleDocuments(true);
		} else if (getSelectedDocument() != null) {
			sel.setDeleteDocument(true);
			sel.setCopyDocument(true);
			sel.setEditJson(true);
			sel.setViewJson(true);
		}
		return sel;
	}

	private ShortcutTable createMenuActions(CommandHandler panel) {
		var actions = new ShortcutTable();
		actions.forAction(MenuAction.MAIN_MENU_VIEW_ENABLE_TREE_VIEW).setAction(panel::enableTreeView);
		actions.forAction(MenuAction.MAIN_MENU_VIEW_ENABLE_TABLE_VIEW).setAction(panel::enableTableView);
		actions.forAction(MenuAction.MAIN_MENU_VIEW_ENABLE_JSON_VIEW).setAction(panel::enableJsonView);

		// getMenuState and hasMultipleSelection recompute the selection on every enablement check.
		actions.forAction(MenuAction.MAIN_MENU_DOCUMENT_EDIT_DOCUMENT).setEnabledCondition(() -> getMenuState().isEditJson() && !hasMultipleSelection()).setAction(this::editSelectedDocument);
		actions.forAction(MenuAction.MAIN_MENU_DOCUMENT_VIEW_DOCUMENT).setEnabledCondition(() -> getMenuState().isViewJson() && !hasMultipleSelection()).setAction(panel::viewDocument);

		actions.forAction(MenuAction.MAIN_MENU_COLLECTION_INSERT_DOCUMENT).setEnabledCondition(() -> getMenuState().isAddDocument()).setAction(panel::insertDocument);
		actions.forAction(MenuAction.MAIN_MENU_EDIT_COPY_DOCUMENT).setEnabledCondition(() -> getMenuState().isCopyDocument() || getMenuState().isCopyMultipleDocuments()).setAction(panel::copyDocument);
		actions.forAction(MenuAction.MAIN_MENU_COLLECTION_UPDATE_DIALOG).setEnabledCondition(() -> getMenuState().isUpdateRemoveDialog()).setAction(() -> panel.openUpdateDialog(false));

		actions.forAction(MenuAction.MAIN_MENU_EDIT_PASTE_DOCUMENTS).setEnabledCondition(() -> getMenuState().isPasteDocument()).setAction(panel::pasteDocuments);
		actions.forAction(MenuAction.MAIN_MENU_COLLECTION_REMOVE_DIALOG).setEnabledCondition(() -> getMenuState().isUpdateRemoveDialog()).setAction(() -> panel.openRemoveDialog(false));
		actions.forAction(MenuAction.RESULT_VIEWS_FOLLOW_REFERENCE).setEnabledCondition(() -> getMenuState().isFollowId()).setAction(panel::followReference);

		actions.forAction(MenuAction.MAIN_MENU_DOCUMENT_REMOVE_MULTIPLE_DOCUMENTS).setEnabledCondition(() -> getMenuState().isRemoveMultiple() && hasMultipleSelection()).setAction(panel::removeMultipleDocuments);
		actions.forAction(MenuAction.MAIN_MENU_DOCUMENT_REMOVE_DOCUMENT).setEnabledCondition(() -> getMenuState().isDeleteDocument() && !hasMultipleSelection()).setAction(panel::deleteDocument);

		actions.forAction(MenuAction.GENERAL_SELECT_ALL).setAction(panel::selectAll);
		return actions;
	}

	/**
	 * Renders a collection and keeps the position.
	 *
	 * @param results  results to display
	 * @param selected not used
	 */
	void renderWithSelection(DocumentContainer results, @SuppressWarnings("unused") DocumentAttribute selected) {
		render(results, true);
	}

	/**
	 * Opens the editor for the selected document with the current text
	 * selection.
	 */
	private void editSelectedDocument() {
		var selectedDoc = getSelectedDocument();
		if (selectedDoc == null) {
			return;
		}

		// get selection
		var offsets = (Point) documentBounds.get(selectedDoc);
		if (offsets == null) {
			return;
		}
		var selectionRange = textView.getTextArea().getSelectedRange();
		// Start and exclusive end in view coordinates. The range mapping converts them to document
		// coordinates.
		var selection = new TextRange(selectionRange.x, selectionRange.x + selectionRange.y);
		var range = mapSelection(selectedDoc, offsets);

		// open edit dialog
		host.openJsonEditorWith(root -> RangeCalculator.computeSafeRange(range, (ExpressionSource) root, selection));
	}

	/**
	 * Maps a text selection in the JSON view to a text selection in the
	 * {@link RangeContext}.
	 *
	 * @param doc     document that was edited
	 * @param offsets absolutes offset where the document is placed in the view text
	 */
	private RangeContext mapSelection(DocumentAttribute doc, Point offsets) {
		var newDocStringLength = newDocumentMarker(doc).length();

		// skip the marker line and the trailing line break
		var x = offsets.x + newDocStringLength;
		var y = offsets.y - 1;
		var viewText = buildOffsetMaps(doc);
		// If the document converts to different text than what is shown, the selection cannot be
		// mapped. The whole document is used instead.
		if (!RangeContext.matchesText(renderedText, x, y, viewText.text)) {
			Logger.warn("The JSON view text of a document changed since it was shown, selection is not mapped");
			return RangeContext.ofDocument(doc, offsets.x, newDocStringLength);
		}
		return new RangeContext(doc, viewText, offsets.x, newDocStringLength);
	}

	/**
	 * Puts the caret where the mouse is and opens the context menu there.
	 */
	void showContextMenu(int x, int y, boolean select) {
		adjustCaret(x, y, select);
		var menu = getContextMenu();
		host.showContextMenu(menu);
	}

	public void revealDocument(DocumentAttribute document) {
		var offsets = (Point) documentBounds.get(document);
		if (offsets == null) {
			return;
		}
		// The revealed range includes the marker line and the trailing line break.
		textView.getTextArea().revealRange(offsets.x, offsets.y - offsets.x);
	}

	public boolean isAlive() {
		return !SwtUtils.isDisposed(this) && !SwtUtils.isDisposed(textView);
	}

	public ExportJsonMode getExportFormat() {
		return exportFormat;
	}

	/** Shows a notice about the format above the text. */
	public void addItem(JsonViewNotice format, String title) {
		if (notices.containsKey(format)) {
			return;
		}
		var notice = new org.eclipse.swt.widgets.Label(this, org.eclipse.swt.SWT.WRAP);
		notice.setText(title);
		notice.setLayoutData(GridDataBuilder.create().align(org.eclipse.swt.SWT.FILL, org.eclipse.swt.SWT.CENTER).grab(true, false).build());
		notice.moveAbove(textView);
		notices.put(format, notice);
		layout(true, true);
	}

	/** Removes the notice about the format. */
	public void removeItem(JsonViewNotice format) {
		var notice = notices.remove(format);
		if (notice != null && !notice.isDisposed()) {
			notice.dispose();
			layout(true, true);
		}
	}

	/** The text shown. */
	public String getRenderedText() {
		return renderedText;
	}

	/** Selects a range of the text (start and exclusive end). */
	public void select(int start, int end) {
		textView.getTextArea().setSelectedRange(start, end - start);
	}

	/** The copy and paste target of this view: its text area. */
	public DocumentMenu getEditor() {
		return textView;
	}
}
