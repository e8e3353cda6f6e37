/*
 * Lists the JDBC drivers registered with DriverManager in a three-column table: the class name,
 * the major.minor version and whether the driver reports itself as JDBC compliant. prepareLayout
 * clears the table and fills it again, both at creation and on each reset, so a reset shows
 * drivers registered since the last fill. The page only displays drivers; it overrides no onShow
 * and stores nothing.
 */
package t3.utils.gui.keystore;

import java.sql.Driver;
import java.sql.DriverManager;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.math3.util.Pair;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

import t3.utils.gui.panels.SearchablePanel;
import t3.utils.swt.GridLayoutBuilder;

/**
 * JDBC drivers: the drivers the SQL import, the SQL migration and the SQL connections can use,
 * as the program finds them on its class path.
 */
public class JdbcDriversPanel extends SearchablePanel {

    private Table table;

    public JdbcDriversPanel(Composite parent) {
        super(parent);
    }

    @Override
    protected void createControls(Composite parent) {
        Composite content = createScrolledArea(parent, GridLayoutBuilder.create().margins(20, 10).spacing(0, 10).build());

        Label description = new Label(content, SWT.WRAP);
        description.setText("The JDBC drivers available for SQL connections, SQL import and SQL migration:");
        // The search key joins both terms, so searching either "JDBC" or "SQL" can match this
        // entry.
        addEntry(() -> new Pair("JDBC drivers SQL", description));

        table = new Table(content, SWT.BORDER | SWT.FULL_SELECTION);
        table.setHeaderVisible(true);
        table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        // columns and widths are parallel arrays, read together with the same index.
        String[] columns = { "Driver", "Version", "JDBC compliant" };
        int[] widths = { 320, 80, 110 };
        for (int i = 0; i < columns.length; i++) {
            TableColumn column = new TableColumn(table, SWT.NONE);
            column.setText(columns[i]);
            column.setWidth(widths[i]);
        }

        prepareLayout();
        updateScrollContent();
    }

    /**
     * The registered JDBC drivers, by class name.
     */
    static List<Driver> listDrivers() {
        // Sorting by class name gives a stable order, whatever order the drivers were registered
        // in; the result is an unmodifiable list.
        return DriverManager.drivers().sorted(Comparator.comparing(driver -> driver.getClass().getName())).toList();
    }

    @Override
    protected void prepareLayout() {
        // Clearing first keeps repeated calls from adding duplicate rows.
        table.removeAll();
        for (Driver driver : listDrivers()) {
            TableItem item = new TableItem(table, SWT.NONE);
            // The version is shown as major.minor; for example, 4 and 2 give "4.2".
            item.setText(new String[] { driver.getClass().getName(), driver.getMajorVersion() + "." + driver.getMinorVersion(),
                    driver.jdbcCompliant() ? "Yes" : "No" });
        }
    }

    @Override
    public void reset() {
        prepareLayout();
    }
}
