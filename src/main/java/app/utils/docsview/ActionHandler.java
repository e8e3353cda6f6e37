/*
 * A read-only document panel that shows a single document element, or a list of BSON documents, as
 * one page of results. The constructor builds the grid layout, the tool bar area, the DocsView
 * pane, the field bar (skipped for the tree view) and the listeners, in that order. It also adds a
 * last-page item to the paging bar. showDocument and showDocuments wrap their input in a
 * DocumentQueryResult and hand it to showResultSet, which detaches the result from any request and
 * applies a pending focus once. The context menu offers copy, text copy and export; export goes
 * through a wizard that opens an export tab, and every editing operation is a no-op.
 */
package app.utils.docsview;

import com.google.common.base.Strings;

import java.util.List;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolItem;

import app.eldanex.gui.AppWindow;
import app.eldanex.gui.ImportWizardTask;
import app.eldanex.gui.TabOpener;
import t3.utils.export.source.ArraySource;
import t3.utils.export.ExportFormat;
import t3.utils.gui.ActionMenuItem;
import t3.utils.gui.wizard.AppWizardDialog;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.keys.KeyBindings;
import t3.utils.actions.MenuAction;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;

public class ActionHandler extends DocsPanel implements ToolbarController
{
	/**
	 * Control to focus after the next showResultSet; it is used once and then cleared, and it is
	 * skipped if it has been disposed.
	 */
	protected Control pendingFocus = null;
	protected String filterText;
	/**
	 * Set by showDocument; exportDocuments builds its source from this wrapper's array.
	 */
	private t3.utils.document.DocumentWrapper document = null;
	/**
	 * Passed to the menu's export item, together with the pending-separator flag.
	 */
	private boolean expandable = false;
	/**
	 * Created disabled in createPagingItems and listened to by a LastPageSelectionListener.
	 */
	private ToolItem lastPageItem;
	private static final String VIEW_NAME = "StaticArrayView";

	public void setExpandable(boolean yes)
	{
		expandable = yes;
	}

	public void setFilterText(String aText) 
	{
		filterText = aText;
	}


	protected ActionHandler
	(Composite parent,
	 DocsQueryType queryType,
	 t3.eldanex.mongodb.app.MongoApp cp,
	 t3.utils.settings.view.AiViewType viewType,
	 app.utils.DocsOptions dispOptions)
	{
		super(parent, SWT.NONE, cp, dispOptions);

		// Each step below relies on the one before it: the tool bar area is built before the view
		// pane, so the pane is laid out after it in the grid.
		jobRunner = cp.getTaskProgress();
		setLayout(GridLayoutBuilder.create().build());
		createControls(this);
		createToolbarArea();

		// The pane spans 4 by 4 cells and grabs the free space both ways, so it fills the rest of
		// the panel.
		viewPane = new DocsView(this, queryType, this, dispOptions);
		viewPane.setLayoutData(GridDataBuilder.create().setSpan(4, 4).setGrab(true, true).build());

		viewPane.showResults
		(false, true, false, viewType,
		 t3.utils.settings.AiSettingsChecker.getInstance().getJsonMode());

		viewPane.setFocusListener(focusListener);
		addLayoutListener(this);

		// The field bar is attached for every view type except the tree view.
		if(viewType != t3.utils.settings.view.AiViewType.TREE_VIEW)
			attachFieldBar(this);

		selectViewType(viewType);
		attachViewListeners();
		buildBottomBar(this);
	}

	@Override
	protected void createPagingItems()
	{
		super.createPagingItems();

		// A spacer item separates the inherited paging items from the last-page item.
		pagingToolItems.add(SwtUtils.createSpacerItem(pagingToolBar, 4));

		lastPageItem = new ToolItem(pagingToolBar, SWT.PUSH);
		lastPageItem.setImage(IconRegistry.getImage(IconKey.LastPage));
		lastPageItem.setToolTipText("Skip to last page");
		lastPageItem.addSelectionListener(new LastPageSelectionListener(this));
		lastPageItem.setEnabled(false);
	}

	public void showDocument(t3.utils.document.DocumentElement element)
	{
		// A null element is allowed and still gets wrapped; a non-null element with a null or
		// empty name is named "Values" before it is shown.
		if(element != null)
			if(Strings.isNullOrEmpty(element.getName()))
				element.setName("Values");

		document = new t3.utils.document.DocumentWrapper(element);

		app.utils.DocumentQueryResult queryResult = new app.utils.DocumentQueryResult();
		queryResult.setDuration(queryDuration);
		queryResult.setRoot(document);

		showResultSet(queryResult, false);

		// After the element is shown, an array root turns off auto-expand in the table view.
		if(element != null && element.getFieldType() == t3.utils.document.FieldType.ARRAY)
			viewPane.getTableView().setAutoExpand(false);
	}

	@Override
	protected void showMenu(Menu menu, CollectionFeatures collectionFeatures)
	{
		MenuItem item;
		boolean addSeparator;

		// The flag records whether items were added before this point; each later group puts a
		// separator ahead of itself only in that case and then sets the flag.
		addSeparator = DocsMenuBuilder.buildDocumentMenu(this, menu, collectionFeatures, false);

		// Copying a single document takes precedence, so the multiple-document item appears only
		// when the single copy is not offered.
		if(collectionFeatures.isCopyDocument())
		{
			DocsMenuBuilder.addSeparatorIf(menu, addSeparator);
			addSeparator = true;

			item = new ActionMenuItem(menu, SWT.PUSH);
			item.setText("Copy Document");
			KeyBindings.bind(item, MenuAction.MAIN_MENU_EDIT_COPY_DOCUMENT);
			item.setImage(duplicateIcon);

			item.addSelectionListener(new CopyDocumentSelectionListener(this));
		}
		else if(collectionFeatures.isCopyMultipleDocuments())
		{
			DocsMenuBuilder.addSeparatorIf(menu, addSeparator);
			addSeparator = true;

			item = new ActionMenuItem(menu, SWT.PUSH);
			item.setText("Copy Selected Documents");
			KeyBindings.bind(item, MenuAction.MAIN_MENU_EDIT_COPY_DOCUMENT);
			item.setImage(duplicateIcon);

			item.addSelectionListener(new CopyDocumentsSelectionListener(this));
		}

		// Text copy is offered while JSON is shown. It is enabled only when the editor has a selection.
		if(viewPane.isJsonShowing())
		{
			DocsMenuBuilder.addSeparatorIf(menu, addSeparator);
			addSeparator = true;

			item = new ActionMenuItem(menu, SWT.PUSH);
			item.setText("&Copy Text Selection");
			KeyBindings.bind(item, MenuAction.CODE_EDITORS_COPY);
			item.setImage(copyIcon);

			item.addSelectionListener(new ValueSelectionListener(this));
			item.setEnabled(viewPane.getJsonView().getEditor().hasSelection());
		}

		// The export item always comes last, with a separator if any earlier group added items.
		DocsMenuBuilder.addExportItem(menu, this, expandable, addSeparator);
	}

	// ---- for views that show the documents of a search ----

	/** The area left of the paging bar that holds the view's tool bar. */
	protected Composite toolbarArea;

	/** The node selected last, in any view; null when nothing is selected. */
	protected t3.utils.document.DocumentNode selection;

	/** Whether a status (and its progress) is shown over the results. */
	protected boolean redirected;

	/** Whether the view sits inside another window; such a view's documents can be edited. */
	protected boolean isEmbedded()
	{
		return false;
	}

	/** Shows a status over the results, with an endless progress bar when indeterminate. */
	protected void showStatus(String text, boolean indeterminate, boolean cancellable)
	{
		// The status is started before the flag is set; clearRedirect does the reverse, resetting
		// the flag before clearing the status.
		startStatus(text, indeterminate, cancellable);
		redirected = true;
	}

	/** Takes the status off again. */
	protected void clearRedirect()
	{
		redirected = false;
		clearStatus();
	}

	/** Shows the documents as the one page of the view's results. */
	public void showDocuments(List<org.bson.Document> documents)
	{
		// The documents form one unbounded page, with skip and limit both 0; each BSON document is
		// converted by JsonDocumentReader, and the old selection is cleared.
		app.utils.DocumentQueryResult result = new app.utils.DocumentQueryResult();
		result.setDuration(queryDuration);
		result.setSkip(0);
		result.setLimit(0);
		for(org.bson.Document document : documents)
			result.add(app.utils.hex.JsonDocumentReader.readDocument(document));
		showResultSet(result, true);
	}

	protected void setControlsEnabled(boolean enabled)
	{
		updateToolItems(enabled);
	}

	/** Builds the tool bar left of the paging bar; subclasses add their items in createToolItems. */
	protected void createToolbarArea()
	{
		// The tool bar area reuses leftPanel and lays it out in two columns, with the search tool
		// bar in the first.
		toolbarArea = leftPanel;
		toolbarArea.setLayout(t3.utils.gui.LayoutFactory.columns(2));
		org.eclipse.swt.widgets.ToolBar toolbar = (org.eclipse.swt.widgets.ToolBar) t3.utils.swt.ToolBarFinder.SEARCH.create(toolbarArea);
		toolbar.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(false, false).build());
		createToolItems(toolbar);
	}

	/** Adds the tool bar's items; returns the last one (the find item). */
	protected ToolItem createToolItems(org.eclipse.swt.widgets.ToolBar toolbar)
	{
		return createFindItem(toolbar);
	}

	/** Selects the document the selected node belongs to. */
	protected void selectCurrentDocument()
	{
		// Does nothing when no node is selected or the node has no owning document.
		if(selection != null && selection.getDocument() != null)
			viewPane.selectItem(selection.getDocument());
	}

	/** Runs when the selection of the shown view changes. */
	public void onSelectionChanged()
	{
		selection = viewPane.getSelectedItem();
	}

	@Override
	public void updateSelectionInfo()
	{
		super.updateSelectionInfo();
		// This may run while viewPane is still unassigned; in that case the selection is not read.
		if(viewPane != null)
			onSelectionChanged();
	}

	public void setPendingFocus(Control c)
	{
		pendingFocus = c;
	}

	@Override
	public void showResultSet(app.utils.DocumentQueryResult queryResult, boolean clearSelection)
	{
		clearResults();

		setCurrentRequest(null);
		queryResult.setRequestHandle(null);

		super.showResultSet(queryResult, clearSelection);

		if(queryResult != null)
			if(queryResult.getDocuments().size() == 1)
			{
				// When the result holds exactly one document, its node is expanded in the tree
				// view.
				DragHost treeModel = viewPane.getTreeView();
				treeModel.getViewer().setExpandedState
				(queryResult.getDocuments().getFirst(), true);
			}

		// The pending focus is applied once and then dropped, so later result sets do not move the
		// focus again.
		if(pendingFocus != null && !pendingFocus.isDisposed())
		{
			pendingFocus.setFocus();
			pendingFocus = null;
		}
	}

	@Override
	public void exportDocuments()
	{
		// The export covers one source: the shown array, together with this view's connection,
		// database and collection.
		List exportItems = List.of(new ArraySource(document.getArray(), getConnectionUuid(), database, collection));

		t3.utils.export.ui.wizard.SelectionExportWizard wizard = new t3.utils.export.ui.wizard.SelectionExportWizard(exportItems);
		AppWizardDialog dialog = new AppWizardDialog(getShell(), wizard);

		// Only an OK close of the wizard opens an export tab, using the format chosen in the
		// wizard.
		if(dialog.open() == Window.OK)
		{
			AppWindow window = AppWindow.getInstance();
			ExportFormat format = wizard.getExportFormat();

			TabOpener.openExportTab(new ImportWizardTask
			(window, exportItems, format, "T3WizardDialog", window.getTabFolder().getTabContainer()));
		}
	}

	/**
	 * All editing operations are empty, so this view never changes documents.
	 */
	@Override public void openRemoveDialog(boolean readOnly) {}
	@Override public void openUpdateDialog(boolean yes) {}
	@Override public void registerButton(ActionButton updateInfo) {}
	@Override public void renameField(t3.utils.document.DocumentNode node, String newValue) {}
	@Override public void editValue() {}
	@Override public void refreshDocument() {}
	@Override public void addField() {}
	@Override public void renameField() {}
	@Override public void addElement() {}
	@Override public void addNewValue() {}
	@Override public void insertDocument() {}
	@Override public void addColumn() {}
	@Override public void pasteJson() {}
	@Override public void removeField() {}
	@Override public void editDocument() {}
	@Override public void deleteDocument() {}
	@Override public void deleteSelectedItems() {}
	@Override public void removeMultipleDocuments() {}
	@Override public void openJsonEditorWith(java.util.function.Function range) {}

	@Override
	public final t3.utils.state.CompositeBase getState()
	{
		// Each call builds a new StaticArrayViewInfo for this view; the method is final, so
		// subclasses cannot change the state type.
		return new StaticArrayViewInfo(this);
	}
}
