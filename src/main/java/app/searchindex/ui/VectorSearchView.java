/*
 * Embeds a documents view to show vector search results, showing either a searching status or a
 * list of documents. It adds a View Document tool item that is enabled only when the current
 * selection holds a document, and it rechecks that state after every refresh and selection change.
 */
package app.searchindex.ui;

import java.util.List;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import app.eldanex.gui.AppWindow;
import app.utils.hex.MongoConverter;
import t3.utils.settings.AiSettingsChecker;
import app.utils.docsview.ActionHandler;
import app.utils.docsview.DocsQueryType;
import t3.utils.gui.LayoutFactory;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.keys.KeyBindings;
import t3.utils.actions.MenuAction;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.SwtUtils;

/**
 * Documents view that shows vector search results.
 */
final class VectorSearchView extends ActionHandler {

	private static final String SEARCHING_TEXT = "Running vector search...";

	private ToolItem viewDocumentItem;

	VectorSearchView(Composite parent)
	{
		super(parent, DocsQueryType.DEFAULT, AppWindow.getInstance().getMongoApp(),
			AiSettingsChecker.getInstance().getDefaultViewType(), new MongoConverter());
	}

	void showSearching()
	{
		showStatus(SEARCHING_TEXT, true, false);
	}

	void showResults(List<Document> documents)
	{
		// An active redirect is cleared first, so the new documents are what the view shows.
		if (redirected) {
			clearRedirect();
		}
		showDocuments(documents);
		// Controls are enabled again after the results are shown.
		setControlsEnabled(true);
	}

	@Override
	protected boolean isEmbedded()
	{
		return true;
	}

	@Override
	protected void createToolbarArea()
	{
		super.createToolbarArea();
		// The toolbar area is laid out in three columns with a small size hint that does not grab
		// extra space.
		toolbarArea.setLayout(LayoutFactory.columns(3));
		SwtUtils.setLayoutData(toolbarArea, GridDataBuilder.create().hint(8, 16).align(SWT.FILL, SWT.CENTER).grab(false, false).build());
	}

	@Override
	protected ToolItem createToolItems(ToolBar toolbar)
	{
		// Created before the inherited items, so it comes first on the toolbar.
		viewDocumentItem = new ToolItem(toolbar, SWT.PUSH);
		viewDocumentItem.setImage(IconRegistry.getImage(IconKey.DocumentView));
		KeyBindings.bind(viewDocumentItem, "View Document", MenuAction.MAIN_MENU_DOCUMENT_VIEW_DOCUMENT);
		viewDocumentItem.addListener(SWT.Selection, event -> {
			// The selection is synced before viewDocument so the highlighted row is the one
			// opened.
			selectCurrentDocument();
			viewDocument();
		});
		// Starts disabled; updateViewState enables it once a document is selected.
		viewDocumentItem.setEnabled(false);
		return super.createToolItems(toolbar);
	}

	@Override
	public void refresh()
	{
		super.refresh();
		updateViewState();
	}

	@Override
	public void onSelectionChanged()
	{
		super.onSelectionChanged();
		updateViewState();
	}

	private void updateViewState()
	{
		// The item is left unchanged when it is disposed or when there is no selection yet.
		if (!SwtUtils.isDisposed(viewDocumentItem) && selection != null) {
			viewDocumentItem.setEnabled(selection.getDocument() != null);
		}
	}

}
