/*
 * Base for read-only tabs that show a document tree. The constructor builds the whole layout at
 * once: a header, then a status label, a DocsView tree and a bottom bar inside a filling content
 * area. Because this runs inside the constructor, `statusLabel` and `viewPane` already exist when
 * a subclass constructor continues. The context menu offers Refresh, the shared document menu and
 * one copy entry. `showResultSet` resets the view and drops any request handle before the base
 * class renders the data. Every edit, delete and insert check answers false, and the
 * document-editing callbacks do nothing.
 */
package t3.eldanex.gui.tabs;

import java.util.Optional;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import app.eldanex.gui.AppWindow;
import app.eldanex.gui.WindowOpener;
import app.utils.DocumentQueryResult;
import app.utils.Feature;
import app.utils.connman.MongoServerConnection;
import app.utils.docsview.CollectionFeatures;
import app.utils.docsview.DocsCallback;
import app.utils.docsview.DocsMenuBuilder;
import app.utils.docsview.DocsQueryType;
import app.utils.docsview.DocsView;
import app.utils.docsview.RequestHandle;
import app.utils.docsview.NewItemRequest;
import t3.utils.document.DocumentNode;
import t3.utils.gui.ActionMenuItem;
import t3.utils.actions.MenuAction;
import t3.utils.keys.KeyBindings;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.tabs.DocumentTabBase;

public abstract class AbstractDocumentTab extends DocumentTabBase {
	protected final AppWindow appWindow;

	/**
	 * Created in buildUi during construction, so subclasses can set its text right after calling
	 * super.
	 */
	protected Label statusLabel;

	/**
	 * The database and collection fields are assigned before buildUi runs. The optional view name
	 * goes only to the header.
	 */
	AbstractDocumentTab(Composite parent, AppWindow appWindow, MongoServerConnection connection, String db, String coll, Optional<String> docsViewName) {
		super(parent, SWT.NONE, appWindow.getMongoApp(), connection, Feature.DATABASE_STATISTICS);
		this.database = db;
		this.collection = coll;
		this.appWindow = appWindow;

		buildUi(docsViewName);
	}

	/**
	 * Starts with a null database and collection and no view name. Subclasses that need them
	 * assign the fields after this call returns.
	 */
	protected AbstractDocumentTab(Composite parent, AppWindow appWindow, MongoServerConnection connection) {
		this(parent, appWindow, connection, null, null, Optional.empty());
	}

	private void buildUi(Optional<String> docsViewName) {
		setLayout(GridLayoutBuilder.create().margins(0, 0, 0, 8).build());

		addHeader(this, docsViewName);
		SwtUtils.applyDefaults(this);

		/* content area */
		Composite area = new Composite(this, SWT.NONE);
		area.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, true).build());
		area.setLayout(GridLayoutBuilder.create().margins(8, 8, 5, 0).build());

		// Added to the content area's grid before the view, so it sits above the tree.
		statusLabel = new Label(area, SWT.NONE);

		// The view must exist before attachViewListeners and buildBottomBar run, since both lay out or
		// attach to it.
		viewPane = new DocsView(area, DocsQueryType.DEFAULT, this, this.jsonFormatter);
		viewPane.initTreeView(false, true, true);
		viewPane.setFocusListener(focusListener);
		viewPane.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.FILL).span(1, 1).grab(true, true).indent(0, 5).build());

		attachViewListeners();

		buildBottomBar(area, new NewItemRequest(true, true, false, true));
	}

	@Override
	public void onClose() {
		super.onClose();
		// After the base close logic, the window's menus and toolbar follow the tab that is
		// active now.
		WindowOpener.dispatchAction(appWindow, getManager());
	}

	@Override
	protected void showMenu(Menu menu, CollectionFeatures features) {
		// Enabled only when the collection features allow refresh. Selecting it calls refresh() on
		// this tab.
		MenuItem item = new ActionMenuItem(menu, SWT.PUSH);
		item.setText("Refresh View");
		KeyBindings.bind(item, MenuAction.MAIN_MENU_VIEW_REFRESH_VIEW);
		item.setImage(refreshIcon);
		item.setEnabled(features.isRefresh());
		item.addSelectionListener(new RefreshSelectionListener(this));

		// A separator always follows Refresh. `separatorNeeded` becomes true only if
		// buildDocumentMenu returns true, and only then is a second separator added before a copy
		// entry.
		boolean separatorNeeded = false;
		new MenuItem(menu, SWT.SEPARATOR);
		separatorNeeded |= DocsMenuBuilder.buildDocumentMenu(this, menu, features, false);

		// Single-document copy takes precedence. Both entries bind the same copy action, so at
		// most one of them is ever added.
		if (features.isCopyDocument()) {
			DocsMenuBuilder.addSeparatorIf(menu, separatorNeeded);

			item = new ActionMenuItem(menu, SWT.PUSH);
			item.setText("Copy Document");
			KeyBindings.bind(item, MenuAction.MAIN_MENU_EDIT_COPY_DOCUMENT);
			item.setImage(copyIcon);
			item.addSelectionListener(new CopyDocumentListener(this));
		} else if (features.isCopyMultipleDocuments()) {
			DocsMenuBuilder.addSeparatorIf(menu, separatorNeeded);

			item = new ActionMenuItem(menu, SWT.PUSH);
			item.setText("Copy Selected Documents");
			KeyBindings.bind(item, MenuAction.MAIN_MENU_EDIT_COPY_DOCUMENT);
			item.setImage(copyIcon);
			item.addSelectionListener(new CopySelectedDocumentsListener(this));
		}
	}

	@Override
	public void showResultSet(DocumentQueryResult data, boolean refresh) {
		// Re-applies the current view type before the old results are cleared.
		selectViewType(currentViewType());

		clearResults();
		// Clears the pending request on both the tab and the result, so the base class receives
		// data with no request handle attached.
		setCurrentRequest((RequestHandle) null);
		data.setRequestHandle(null);
		super.showResultSet(data, refresh);
	}

	/**
	 * Ignores its argument and always answers false, as do the delete and insert checks below.
	 */
	@Override
	public boolean canEditDocuments(boolean checkOnly) {
		return false;
	}

	@Override
	public boolean canDeleteDocuments(boolean selectAll) {
		return false;
	}

	@Override
	public boolean canInsertDocuments(boolean checkOnly) {
		return false;
	}

	/**
	 * Each of these document actions is an empty handler on this read-only tab.
	 */
	@Override
	public void onSetToNull() {}

	@Override
	public void onCopyValue() {}

	@Override
	public void onCopyFieldPath() {}

	@Override
	public void onOpenInNewTab() {}

	@Override
	public void onInsertDocument() {}

	@Override
	public void setCallback(DocsCallback callback) {}

	@Override
	public void onEditField(DocumentNode node, String fieldPath) {}

	@Override
	public void onEditDocument() {}

	@Override
	public void onDeleteDocument() {}

	@Override
	public void onDuplicateDocument() {}

	@Override
	public void onPasteDocuments() {}

	@Override
	public void onImportDocuments() {}

	@Override
	public void onExportDocuments() {}

	@Override
	public void onAddField() {}

	@Override
	public void onRemoveField() {}

	@Override
	public void onRenameField() {}

	@Override
	public void onEditValue() {}

	@Override
	public void onCollapse(boolean collapse) {}

	@Override
	public void onHide(boolean hide) {}
}
