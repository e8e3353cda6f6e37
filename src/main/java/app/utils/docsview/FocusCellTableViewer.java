/*
 * Extends a JFace table viewer so code can move the keyboard focus cell to a chosen row and column
 * and can detect when that cell has moved. setFocusCellManager must be called first, because it
 * stores the manager and looks up the manager's non-public setFocusCell method by reflection;
 * until that lookup succeeds, setFocusCell does nothing. A selection listener is attached at
 * construction. hasFocusChanged keeps the last row and column it saw in fields, and compares the
 * current focus cell with them.
 */
package app.utils.docsview;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerFocusCellManager;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerRow;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Widget;
import org.pmw.tinylog.Logger;

public class FocusCellTableViewer extends TableViewer {

    private Method setFocusCellMethod = null;
    private TableViewerFocusCellManager focusCellManager = null;
    /**
     * These hold the last focus position seen by hasFocusChanged; -1 means nothing has been
     * recorded yet, so the first call that finds a focus cell reports a change.
     */
    int focusRow = -1;
    int focusColumn = -1;

    public FocusCellTableViewer(Table table) {
        super(table);
        addSelectionChangedListener(new TableSelectionListener(this, table));
    }

    public ViewerCell getCell(Widget item, int columnIndex) {
        return getViewerRowFromItem(item).getCell(columnIndex);
    }

    public void setFocusCellManager(TableViewerFocusCellManager focusCellManager) {
        this.focusCellManager = focusCellManager;

        // setFocusCell is not public, so it is reached through reflection.
        // If that fails, the setting is ignored rather than throwing an exception.
        try {
            // The lookup is done on the manager's superclass, because getDeclaredMethod only finds
            // methods declared on that exact class.
            setFocusCellMethod = TableViewerFocusCellManager.class.getSuperclass().getDeclaredMethod(
                    "setFocusCell", new Class[]{ViewerCell.class});
        } catch (NoSuchMethodException e) {
            Logger.error("Failed to get handle on setFocusCell!");
            return;
        }
        setFocusCellMethod.setAccessible(true);
    }

    public void setFocusCell(int row, int column) {
        if(setFocusCellMethod == null) return;
        if(getTable().getColumnCount() == 0) return;
        if(getTable().getItemCount() == 0) return;
        // Out-of-range indices are clamped rather than rejected: with 5 rows, row -3 becomes 0 and
        // row 9 becomes 4, and columns are clamped the same way below.
        if(row < 0) row = 0;
        else if(row >= getTable().getItemCount()) row = getTable().getItemCount()-1;

        final ViewerRow vr = getViewerRowFromItem(getTable().getItem(row));
        // The row's data is selected with reveal set to true, which scrolls the row into view
        // before its cell receives focus.
        setSelection(new StructuredSelection(vr.getItem().getData()), true);

        if(column < 0) column = 0;
        else if(column >= getTable().getColumnCount()) column = getTable().getColumnCount()-1;

        final ViewerCell cell = vr.getCell(column);

        try {
            setFocusCellMethod.invoke(focusCellManager, cell);
        } catch (IllegalAccessException e) {
            Logger.error(e.getMessage());
        } catch (InvocationTargetException e) {
            Logger.error(e.getMessage());
        }
        catch(Exception e) {
            Logger.error(e.getMessage());
        }
    }

    public boolean hasFocusChanged() {
        // This compares the current focus cell with the previously recorded row and column.
        if(focusCellManager == null) return false;
        final ViewerCell cell = focusCellManager.getFocusCell();
        if(cell == null) return false;
        final int row = getTable().indexOf((TableItem) cell.getItem());
        final int column = cell.getColumnIndex();
        final boolean changed = row != focusRow || column != focusColumn;
        focusRow = row;
        focusColumn = column;
        return changed;
    }

}
