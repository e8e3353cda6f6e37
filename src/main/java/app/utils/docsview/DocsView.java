/*
 * Hosts three result views (tree, table and JSON) over one document container and shows one at a
 * time through a StackLayout. The constructor only stores the controller, query type and options;
 * one of showResults, initTreeView or initWithFlags must run next, because they build the views
 * that almost every other method uses. Queries such as selection, item count and search bar go to
 * whichever view is on top. Data changes go to the tree and table at once, while the JSON view is
 * re-rendered only while it is shown and again when it is switched to. After each switch the
 * controller refreshes its toolbar and selection info, and then the registered switch listeners
 * run.
 */
package app.utils.docsview;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.Nullable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.widgets.Composite;
import org.pmw.tinylog.Logger;

import app.utils.DocsOptions;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import t3.eldanex.gui.json.JsonViewNotice;
import t3.utils.settings.view.AiViewType;
import t3.utils.export.ExportJsonMode;
import t3.utils.gui.ActiveView;
import t3.utils.gui.connection.MessageDialogs;
import t3.utils.document.DocumentAttribute;
import t3.utils.document.DocumentContainer;
import t3.utils.document.DocumentNode;
import app.utils.docsview.ReadOnlyStatus;

public class DocsView extends Composite {

	protected Composite viewContainer = null;
	protected StackLayout viewStack = null;

	protected CommandHandler controller;

	protected DocsOptions connectionInfo;
	protected DocumentContainer documents = null;
	
	protected DragHost treeView;
	protected TableResultsView tableView;
	protected JsonDocsView jsonView;
	
	/**
	 * Set from useClasses on each build; both showResults and initTreeView pass true.
	 */
	private boolean flatTableMode;

	protected DocsQueryType viewContext;

	protected FocusListener focusListener = null;

	/**
	 * Run in registration order after every actual view switch, and not when the requested view
	 * was already on top.
	 */
	private List<Runnable> switchListeners = new LinkedList<Runnable>();

	/**
	 * Builds the container, its stack and all three views, then picks the top one. createTreeView
	 * and createTableView also assign the fields themselves, so overriding them changes what every
	 * later method uses. Calling this again adds another container; the earlier one is not
	 * disposed here.
	 */
	private void buildViews(boolean codeTypes, boolean includeRowId, boolean useClasses, boolean codePathed, AiViewType viewMode) {
		setLayout( GridLayoutBuilder.create().build());
		viewContainer = new Composite(this, SWT.NONE);

		viewContainer.setLayoutData(GridDataBuilder.create().margin(4,4).span(1,1).fill(true, true).build());
		viewStack = new StackLayout();
		viewContainer.setLayout(viewStack);

		treeView = createTreeView(viewContainer, codeTypes, includeRowId, codePathed);
		flatTableMode = useClasses;
		tableView = createTableView(viewContainer, codeTypes, includeRowId, useClasses, codePathed);
		jsonView = createJsonView(viewContainer);

		// Tags the tree control and the JSON text widget with fixed component ids under one shared
		// data key.
		treeView.getControl().setData("@@_3T_COMPONENT_ID_@@", "COLLECTION_VIEW_RESULTS_TREE_VIEW_TREE");
		jsonView.getTextView().getTextWidget().setData("@@_3T_COMPONENT_ID_@@", "COLLECTION_VIEW_RESULTS_JSON_VIEW_EDITOR");

		// JSON_VIEW and TABLE_VIEW get their own views; TREE_VIEW and any other value start on the
		// tree.
		switch (viewMode) {
			case JSON_VIEW:	viewStack.topControl = jsonView; 	break;
			case TABLE_VIEW:viewStack.topControl = tableView; 	break;
			case TREE_VIEW: 
			default: viewStack.topControl = treeView; break;
		}
	}
	
	/**
	 * Always builds the table with useClasses true. The pure multiline JSON mode also adds its
	 * notice to the JSON view, so the notice shows from the start.
	 */
	public void showResults(boolean codeTypes, boolean includeRowId, boolean codePathed, AiViewType viewMode, ExportJsonMode jsonViewMode) {
		buildViews(codeTypes, includeRowId, true, codePathed, viewMode);
		jsonView.setExportFormat(jsonViewMode);
		if (jsonViewMode ==  ExportJsonMode.JSON_PURE_MULTILINE) {
			applyJsonFormat(JsonViewNotice.PURE_JSON_FORMAT_SELECTED, JsonDocsView.JSON_PURE_DESCRIPTION);
		} 
		Logger.debug("init with " + jsonViewMode);
	}

	public void setEditable(boolean editable) {
		// The local variables shadow the fields, and both are checked for null or disposal. The
		// JSON view has no editable state to set here.
		TableResultsView tableView = getTableView();
		if (! SwtUtils.isNullOrDisposed(tableView)) {
			tableView.setEditable(editable);
		}
		DragHost treeView = getTreeView();
		if (! SwtUtils.isNullOrDisposed(treeView)) {
			treeView.setEditable(editable);
		}
	}


	public void addSwitchListener(Runnable listener){
		switchListeners.add(listener);
	}

	public void initTreeView(boolean codeTypes, boolean includeRowId, boolean codePathed) {
		buildViews(codeTypes, includeRowId, true, codePathed, AiViewType.TREE_VIEW);
	}

	public void initWithFlags(boolean codeTypes, boolean includeRowId, boolean codePathed, boolean useClasses) {
		buildViews(codeTypes, includeRowId, useClasses, codePathed, AiViewType.TREE_VIEW);
	}

	/**
	 * Builds no views; callers must follow with one of the init methods.
	 */
	public DocsView(Composite parent, DocsQueryType viewContext, CommandHandler controller, DocsOptions connectionInfo) {
		super(parent, SWT.NONE);

		this.controller = controller;
		this.viewContext = viewContext;
		this.connectionInfo = connectionInfo;
	}

	/**
	 * Only forwards to the three views, and super.setEnabled is never called, so the composite's
	 * own enabled state stays as it is.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		treeView.setEnabled(enabled);
		tableView.setEnabled(enabled);
		jsonView.setEnabled(enabled);
	}
	
	protected DragHost createTreeView(Composite parent, boolean codeTypes, boolean includeRowId, boolean codePathed) {
		treeView = new DragHost(parent, viewContext, controller, connectionInfo, codeTypes, includeRowId, codePathed);
		return treeView;
	}

	protected TableResultsView createTableView(Composite parent, boolean codeTypes, boolean includeRowId, boolean useClasses, boolean codePathed) {
		tableView = new TableResultsView(parent, viewContext, controller, connectionInfo, codeTypes, includeRowId, useClasses, codePathed);
		return tableView;
	}

	protected JsonDocsView createJsonView(Composite parent) {
		return new JsonDocsView(parent, SWT.NONE, controller, connectionInfo);
	}

	public CommandHandler getController() {
		return controller;
	}

	public void setController( CommandHandler controller ) {
		this.controller = controller;
	}

	public DocumentContainer getDocuments() {
		return documents;
	}

	public void setFocusListener(FocusListener focusListener) {
		// The listener is kept in a field and also forwarded to all three views, so the views must
		// already be built.
		this.focusListener  = focusListener;
		treeView.setFocusListener(focusListener);
		
		tableView.setFocusListener(focusListener);
		jsonView.setFocusListener(focusListener);
	}

	public void setDocuments(DocumentContainer documents) {
		// The tree always receives the container. The table is given a ReadOnlyStatus instead when
		// the container's first item is one, and otherwise gets the container itself.
		this.documents = documents;
		treeView.setDocuments(documents);
		
		if (this.documents.getItem(0) instanceof ReadOnlyStatus) {
			tableView.setReadOnlyStatus((ReadOnlyStatus) this.documents.getItem(0));
		} else {
			tableView.setDocuments(documents);
		}
		
		// A hidden JSON view is skipped here; showJson renders it when it is switched to.
		if (isJsonShowing()) {
			jsonView.render(documents, false);
		}
	}

	public void updateSelection(DocumentNode doc) {
		tableView.updateSelection(doc);
	}

	public DragHost getTreeView() {
		return treeView;
	}

	public TableResultsView getTableView() {
		return tableView;
	}

	public JsonDocsView getJsonView() {
		return jsonView;
	}

	public boolean isTreeShowing(){
		// A disposed view counts as not showing even when it is still the stack's top control.
		if (treeView.isDisposed()) {
			return false;
		}
		return viewStack.topControl == treeView;
	}

	public boolean isTableShowing() {
		if (tableView.isDisposed()) {
			return false;
		}
		return viewStack.topControl == (tableView);
	}

	public boolean isJsonShowing() {
		if (jsonView.isDisposed()) {
			return false;
		}
		return viewStack.topControl == jsonView;
	}

	private void runSwitchListeners(){
		switchListeners.forEach(Runnable::run);
	}
	
	/**
	 * Returns at once when the tree is already on top, so the controller and the listeners are not
	 * notified twice.
	 */
	public void showTree(){
		if (isTreeShowing()) return;

		viewStack.topControl = treeView;
		treeView.getControl().setFocus();
		// layout(true) makes the StackLayout show the new top control; the controller updates that
		// follow read the view that is now active.
		viewContainer.layout(true);
		
		controller.updateToolbarState();
		controller.updateSelectionInfo();

		runSwitchListeners();	
	}

	/**
	 * Unlike showTree and showJson, this neither focuses nor re-renders the view it brings up.
	 */
	public void showTable(){
		if (isTableShowing()) return;

		viewStack.topControl = tableView;
		viewContainer.layout(true);

		controller.updateToolbarState();
		controller.updateSelectionInfo();

		runSwitchListeners();

	}

	public void showJson(){
		if (isJsonShowing()) return;

		// Renders before the view becomes visible, because setDocuments skips the JSON view while
		// it is hidden. With no documents set yet, the view is shown as it is.
		if (null != documents) {
			jsonView.render(documents, true);
		}
		viewStack.topControl = jsonView;
		viewContainer.layout(true);

		controller.updateToolbarState();
		controller.updateSelectionInfo();
		runSwitchListeners();
	}

	/**
	 * Checked in the order tree, table, JSON; null when the top control is none of them or it has
	 * been disposed.
	 */
	@Nullable
	public final
	DocumentsViewType getActiveViewType() {
		if (isTreeShowing())
			return DocumentsViewType.TREE;

		if (isTableShowing())
			return DocumentsViewType.TABLE;

		if (isJsonShowing())
			return DocumentsViewType.JSON;

		return null;
	}

	/**
	 * Gets the active view.
	 * 
	 * @return	The active view.  null indicates no view is active.
	 */
	@Nullable
	public ActiveView getActiveView() {
		if (isTreeShowing()) 
			return treeView;
		
		if (isTableShowing()) 
			return tableView;
		
		// For JSON, the view's text widget is returned, not the JSON view itself.
		if (isJsonShowing()) 
			return jsonView.getTextView();
		
		return null;
	}

	/**
	 * Calls prepare before asking canShow, so that canShow sees the prepared view; it is made
	 * visible only if show is true and canShow agrees.
	 */
	public void setActiveVisible( boolean show ) {
		ActiveView activeView = getActiveView();
	
		if (null != activeView) {
			activeView.prepare();
			activeView.setVisibleState( show && activeView.canShow());
		}
	}

	/**
	 * Finds the old document by index in the container. If it is not found, the user is warned and
	 * no view is changed. Otherwise the container slot is replaced before the tree and table
	 * update, and the JSON view is re-rendered only if it is shown.
	 */
	public void replaceDocument (DocumentAttribute oldDoc, DocumentAttribute newDoc){
		int toReplace = documents.indexOf(oldDoc);
		if (toReplace < 0) {
			MessageDialogs.showWarning(
					getShell(),
					"Refresh View",
					"Couldn't find previously read document to refresh.\nConsider manually refreshing the current view to see updates."
			);
			return;
		}
		Logger.debug("Replacing document at " + toReplace);
		documents.replaceAt(toReplace, newDoc);
		this.treeView.replaceDocument(oldDoc, newDoc);
		this.tableView.reloadDocument( newDoc );
		if (isJsonShowing()) {
			jsonView.renderWithSelection(documents, newDoc);
		}
	}
	
	/**
	 * The JSON view is not touched; it picks up the change the next time it renders.
	 */
	public void refreshItem(DocumentNode docNode) {
		this.treeView.refreshItem( docNode );
		this.tableView.refreshItem( docNode );
	}

	/**
	 * The tree is reset for the node, while only the table is told what kind of change happened.
	 */
	public void applyItemUpdate(DocumentNode docNode, ChangeKind change) {
		this.treeView.resetItem(docNode);
		this.tableView.applyItemUpdate( docNode, change );
	}

	/**
	 * Tree and table are passed edited even when it is null. The JSON view is re-rendered only
	 * while shown and scrolled to edited when one was given.
	 */
	public void refreshDocument(DocumentAttribute edited){
		this.treeView.refreshDocument(edited);
		this.tableView.refreshDocument( edited );
		
		if (isJsonShowing() ){
			jsonView.render(documents, true);
			if (edited != null) {
				jsonView.revealDocument(edited);
			}
		}
	}

	/**
	 * The JSON view has no node selection, so null is returned for it as well as when nothing is
	 * shown.
	 */
	public DocumentNode getSelectedItem(){
		if (isTreeShowing()){
			return this.treeView.getSelectedItem();
		}
		if (isTableShowing()){
			return  this.tableView.getSelectedItem();
		}
		return null;
	}

	/**
	 * @return list of selected items or an empty list if no selected items
	 */
	public List getSelectedItems(){
		if (isTreeShowing()){
			return this.treeView.getSelectedItems();
		}
		if (isTableShowing()){
			return this.tableView.getSelectedItems();
		}
		if (isJsonShowing()){
			return this.jsonView.getEmptySelection();
		}
		
		return new ArrayList<>();
	}

	/**
	 * @return The selected item or focused item, <code>null</code> otherwise
	 */
	public DocumentNode getFocusedItem() {
		if (isTreeShowing()) {
			return this.treeView.getSelectedItem();
		} 
		
		if (isTableShowing()) {
			return this.tableView.getFocusedItem();
		} 
		
		if (isJsonShowing()) {
			return this.jsonView.getSelectedDocument();
		}
		
		return null;
	}

	/**
	 * @return The documentAttribute that was selected or
	 *   <code>null</code> otherwise
	 */
	public DocumentAttribute getSelectedDocument() {
		if (isJsonShowing()) {
			return this.jsonView.getSelectedDocument();
		} 

		DocumentNode docNode = getSelectedItem();
		if (null != docNode) {
			return docNode.getReference();
		}
		
		return null;
	}
	
	public List getSelectedNodes() {
		if (isTreeShowing()) {
			return treeView.getSelectedNodes();
		}
		
		if (isTableShowing()) {
			return tableView.getSelectedNodes();
		}
		
		if (isJsonShowing()) {
			return jsonView.getSelectedDocuments();
		} 

		return new ArrayList();
	}

	public List getVisibleItems() {
		if (isTreeShowing()) {
			return this.treeView.getVisibleItems();
		}
		
		if (isTableShowing()) {
			return this.tableView.getVisibleItems();
		}
		
		if (isJsonShowing()) {
			return this.jsonView.copySelectedDocuments();
		} 

		return new ArrayList();
	}

	/**
	 * While the JSON view is shown this is the number of selected documents, not the total count.
	 */
	public int getItemCount() {
		if (isTreeShowing()) {
			return this.treeView.getItemCount();
		}
		
		if (isTableShowing()) {
			return this.tableView.getItemCount();
		}
		
		if (isJsonShowing()) {
			return this.jsonView.getSelectionCount();
		}

		return 0;
	}

	public CollectionFeatures getSelectionState() {
		if (isTreeShowing()){
			return this.treeView.getSelectionState();
		}
		if (isTableShowing()){
			return this.tableView.getSelectionState();
		}
		if (isJsonShowing()){
			return this.jsonView.getMenuState();
		}
		// With no view shown, a fresh feature state is built from the controller alone.
		return new CollectionFeatures(controller);
	}

	/**
	 * Does nothing while the JSON view is shown.
	 */
	public void selectItem(DocumentNode node){
		if (isTreeShowing()){
			this.treeView.selectItem(node);
		}
		else if (isTableShowing()){
			this.tableView.selectItem(node);
		}
	}

	/**
	 * Only the tree can select siblings under a parent; any other view selects just the parent.
	 */
	public void selectItemsIn(DocumentNode parent, List siblings){
		if (isTreeShowing()){
			this.treeView.selectItemsIn(parent, siblings);
		} else {
			selectItem(parent);
		}
	}

	/**
	 * Only the table takes a text filter.
	 */
	public void setTextFilter(String textFilter) {
		this.tableView.setTextFilter(textFilter);
	}
		
	/**
	 * Determines whether all displayed views are ready.
	 * 
	 * @return	true if all views are ready but false otherwise.
	 */
	public boolean isReady() {
		// All three views are checked even when hidden; the JSON view only needs to be alive.
		return treeView.isReady() && tableView.isReady() && jsonView.isAlive();
	}
	
	
	/**
	 * Gives the active view focus.
	 * 
	 * If no view is active, or the active view is disposed, the
	 * call is ignored.
	 */
	public void focusActiveView() {
		if (isTreeShowing()) {
			if (! SwtUtils.isNullOrDisposed(treeView.getControl())) {
				treeView.getControl().setFocus();
			}	
		} else if (isTableShowing()) {
			tableView.setFocus();
		} else if (isJsonShowing()) {
			if (! SwtUtils.isNullOrDisposed(jsonView.getTextView())) {
				jsonView.getTextView().setFocus();
			}
		}
	}

	/**
	 * Tells the caller whether the table was built with useClasses on.
	 */
	public boolean isFlatTableMode() {
		return flatTableMode;
	}
	
	public void applyJsonFormat(JsonViewNotice format, String description) {
		jsonView.addItem(format, description);
	}
	
	/**
	 * Removes the given notice from the JSON view.
	 */
	public void setJsonFormat(JsonViewNotice format) {
		jsonView.removeItem(format);
	}

	// ---- the panel's view of the views ----

	public DocumentsViewType getViewType() {
		return getActiveViewType();
	}

	public boolean isTreeView() {
		return isTreeShowing();
	}

	public boolean isTableView() {
		return isTableShowing();
	}

	public boolean isJsonView() {
		return isJsonShowing();
	}

	/** True while the tree is shown, and while no view is shown yet. */
	public boolean isDefaultTreeView() {
		return getActiveViewType() == null || isTreeShowing();
	}

	public CollectionFeatures getFeatures() {
		return getSelectionState();
	}

	public DocumentNode getSelectedNode() {
		return getSelectedItem();
	}

	/** The node the selection starts from, in any view. */
	public DocumentNode getSelectedDocumentNode() {
		return getFocusedItem();
	}

	public DocumentNode getCurrentNode() {
		return getFocusedItem();
	}

	/** The documents the selection belongs to, each once, in selection order. */
	public List getSelectedDocuments() {
		if (isJsonShowing()) {
			return jsonView.getSelectedDocuments();
		}
		List result = new ArrayList();
		for (Object item : getSelectedItems()) {
			if (item instanceof DocumentNode) {
				DocumentAttribute document = ((DocumentNode) item).getDocument();
				if (document != null && !result.contains(document)) {
					result.add(document);
				}
			}
		}
		return result;
	}

	/** Everything selected: documents, fields and array elements. */
	public List copySelectedDocuments() {
		if (isJsonShowing()) {
			return jsonView.copySelectedDocuments();
		}
		return getSelectedItems();
	}

	public List getSelection() {
		return getSelectedItems();
	}

	/**
	 * Outside JSON the selection list is built and counted.
	 */
	public int getSelectionCount() {
		if (isJsonShowing()) {
			return jsonView.getSelectionCount();
		}
		return getSelectedItems().size();
	}

	public void showNode(DocumentNode node) {
		selectItem(node);
	}

	public void selectNode(DocumentNode node) {
		selectItem(node);
	}

	public void refreshNode(DocumentNode node) {
		refreshItem(node);
	}

	public void nodeChanged(DocumentNode node, ChangeKind kind) {
		applyItemUpdate(node, kind);
	}

	/** Shows the views again with a document the container got, and selects it. */
	public void addDocument(DocumentAttribute document) {
		if (documents != null) {
			setDocuments(documents);
		}
		selectItem(document);
	}

	public DocumentContainer getContainer() {
		return getDocuments();
	}

	public void setInput(DocumentContainer container) {
		setDocuments(container);
	}

	/** The root a wrapped document or array is shown under, or null. */
	public t3.utils.document.RootNode getRoot() {
		if (documents == null || !(documents.getNode(0) instanceof t3.utils.document.RootNode)) {
			return null;
		}
		return (t3.utils.document.RootNode) documents.getNode(0);
	}

	/** Puts back the expanded nodes of the tree and the column layout of the table. */
	public void restoreViewState() {
		treeView.restoreState();
		tableView.restoreState();
	}

	public void addViewChangeListener(Runnable listener) {
		addSwitchListener(listener);
	}

	public void setActionsEnabled(boolean enabled) {
		setEnabled(enabled);
	}

	/** The find bar of the shown view; null for the JSON view. */
	public t3.utils.gui.SearchBar getSearchBar() {
		if (isTreeShowing()) {
			return treeView.getSearchBar();
		}
		if (isTableShowing()) {
			return tableView.getSearchBar();
		}
		return null;
	}

	/** Highlights the values that match the marker in the tree and the table. */
	public void applyMarker(t3.eldanex.gui.markers.ViewMarker marker, String previousSearch) {
		if (documents == null) {
			return;
		}
		marker.apply(documents, previousSearch);
		treeView.refreshColors();
		tableView.refreshColors();
	}

	public void clearMarker(t3.eldanex.gui.markers.ViewMarker marker) {
		if (documents == null) {
			return;
		}
		marker.clear(documents);
		treeView.refreshColors();
		tableView.refreshColors();
	}

	/** Items other parts add to the context menu of the views. */
	private final java.util.List<java.util.function.Consumer<org.eclipse.swt.widgets.Menu>> menuExtensions = new java.util.ArrayList<>();

	public void addMenuExtension(java.util.function.Consumer<org.eclipse.swt.widgets.Menu> extension) {
		menuExtensions.add(extension);
	}

	public java.util.List<java.util.function.Consumer<org.eclipse.swt.widgets.Menu>> getMenuExtensions() {
		return menuExtensions;
	}
}
