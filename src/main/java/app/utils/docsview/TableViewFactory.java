/*
 * Creates, shows, hides and disposes the DocsTableView tables of one TableResultsView, and serves
 * as that view's ItemHandler. Every table is configured from the owner's shared state: context,
 * providers, column specs, focus flag and row listener. The handler callbacks map onto the four
 * operations: toItem creates, canAccept tries to show, release shows only that table and onSelect
 * disposes it. Visibility is switched through both GridData.exclude and setVisible, so hidden
 * tables take no space in the owner's layout.
 */
package app.utils.docsview;

import java.util.List;

import org.eclipse.swt.layout.GridData;

import app.utils.DocsOptions;
import t3.utils.swt.GridDataBuilder;
import utils.docsview.tableview.DocsTableNode;
import utils.docsview.tableview.DocsTableView;
import utils.docsview.tableview.FieldColumn;
import utils.docsview.tableview.ItemHandler;
import utils.docsview.tableview.MenuItemHandle;

class TableViewFactory implements ItemHandler {

    final TableResultsView tableView;
    final CommandHandler controller;
    final DocsOptions options;
    final boolean codeTypes;
    final boolean includeRowId;
    final boolean useClasses;
    final boolean codePathed;

    TableViewFactory(TableResultsView tableView,
            CommandHandler controller, DocsOptions options,
            boolean codeTypes, boolean includeRowId, boolean useClasses, boolean codePathed) {
        this.tableView = tableView;
        this.controller = controller;
        this.options = options;
        this.codeTypes = codeTypes;
        this.includeRowId = includeRowId;
        this.useClasses = useClasses;
        this.codePathed = codePathed;
    }


    /**
     * The cached documents are passed as a supplier, so the table reads the owner's field when it
     * needs it and sees later reassignments. Columns are added in the order of the owner's column
     * specs.
     */
    public DocsTableView createTableView( DocsTableNode root ) {
        DocsTableView dt = new DocsTableView(
                tableView,
                root,
                tableView.sharedContext,
                controller,
                options,
                codeTypes,
                includeRowId,
                useClasses,
                      tableView.fieldsProvider,
                      tableView.sortProvider,
                codePathed,  () -> tableView.cachedDocuments);
        for ( FieldColumn column : tableView.columnSpecs ) {
            dt.addColumn( column );
        }

        dt.setFocusOnShow(tableView.focusOnShow);
        dt.setRowListener( tableView.rowListener );

        // Filling GridData is set here because the show and hide methods cast the layout data to
        // GridData.
        dt.setLayoutData(GridDataBuilder.builder().fill( true, true ).build());
        return dt;
    }


    /**
     * The parameter is the single table, and this.tableView is the owning results view. Nothing
     * changes and false is returned while the owner is locked or when the table does not accept
     * the root.
     */
    public boolean tryShowView( DocsTableView tableView, DocsTableNode root ) {
        if ( !this.tableView.locked && tableView.accepts( root ) ) {
            GridData gridData = (GridData) tableView.getLayoutData();
            gridData.exclude = false;
            tableView.setVisible( true );
            if ( this.tableView.focusOnShow ) {
                tableView.setFocus();
            }
            this.tableView.layout();
            return true;
        }
        return false;
    }

    public void disposeView( DocsTableView tableView ) {
        // The context menu is shared by all the tables; SWT disposes a control's menu with it.
        tableView.setTableMenu( null );
        tableView.dispose();
    }

    public void showOnlyView( DocsTableView tableView ) {
        // Every table is hidden first, the target included, and then the target alone is shown
        // again.
        for (DocsTableView table : (List<DocsTableView>) this.tableView.tableViews.getAll()) {
            GridData gridData = (GridData)table.getLayoutData();
            gridData.exclude = true;
            table.setVisible( false );
        }


        GridData gridData = (GridData) tableView.getLayoutData();
        gridData.exclude = false;
        tableView.setVisible( true );
        // Lays out before focusing, so focus goes to a table that is already placed.
        this.tableView.layout();
        if ( this.tableView.focusOnShow ) {
            tableView.setFocus();
        }
    }

    /**
     * Each callback casts the handle to DocsTableView, since createTableView is what toItem
     * returns.
     */
    @Override
    public void release( MenuItemHandle item ) {
        showOnlyView((DocsTableView) item);
    }

    @Override
    public void onSelect( MenuItemHandle item ) {
        disposeView ((DocsTableView) item );
    }

    @Override
    public boolean canAccept( MenuItemHandle item, DocsTableNode root ) {
        return tryShowView((DocsTableView) item, root );
    }

    @Override
    public MenuItemHandle toItem( DocsTableNode root ) {
        return createTableView( root );
    }
}
