/*
 * Builds a five-column table of connection descriptors and tracks checked rows in an
 * insertion-ordered set that the check-state provider reads back. Both user clicks and
 * setItemChecked pass through one listener, which enforces maxChecked by unchecking the row again.
 * Rows accepted by the highlight filter get a thick line drawn under each cell. Column labels come
 * from provider classes that each receive this model.
 */
package app.utils.connman;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.math3.util.Pair;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.jetbrains.annotations.NotNull;

import app.utils.FeatureFlag;
import t3.utils.gui.TableViewerPanel;
import t3.utils.shortcuts.Shortcut;
import t3.utils.shortcuts.ShortcutRegistry;
import t3.utils.shortcuts.ShortcutTable;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.ToolBarFinder;
import t3.utils.viewer.ViewerSupport;

public class ConnectionTreeModel extends TableViewerPanel {

    private HighlightFilter highlightFilter;
    ServerChooser selectionHandler;
    boolean selectable = true;
    Function valueMapper;
    /**
     * Keeps the order in which rows were checked. getCheckedItems returns this live set, not a
     * copy.
     */
    Set checkedItems = new LinkedHashSet<>();
    Map pairMap;
    /**
     * Unlimited by default, so the listener's limit check never triggers unless setMaxChecked is
     * called.
     */
    private int maxChecked = Integer.MAX_VALUE;

    public ConnectionTreeModel(final Composite item) {
        super(item);
    }

    public ConnectionTreeModel(final Composite item, final boolean property) {
        super(item, property);
    }

    public ConnectionTreeModel(final Composite item, final boolean style, final boolean property, final boolean property2) {
        super(item, style, property, property2);
    }

    public void setHighlightFilter(final HighlightFilter filter) {
        this.highlightFilter = filter;
    }

    public void setSelectionHandler(final ServerChooser handler) {
        this.selectionHandler = handler;
    }

    public void refreshIfReady() {
        if (isDisposed()) {
            return;
        }
        // This skips refreshing before createContents has built the viewer, or after the table is
        // gone.
        if (viewer == null || table.isDisposed()) {
            return;
        }

        viewer.refresh();
    }

    public void setValueMapper(final Function mapper) {
        this.valueMapper = mapper;
    }

    public void setPairs(final List pairs) {
        // Collectors.toMap throws on duplicate keys or null values, so each pair key must be
        // unique and have a value.
        pairMap = (Map) pairs.stream().collect(Collectors.toMap(Pair::getKey, Pair::getValue));
    }

    @Override
    protected void createContents(final Composite composite, final boolean property) {
        table = property
            ? (Table) ToolBarFinder.CHECKBOX_TABLE.create(composite)
            : (Table) ToolBarFinder.DEFAULT_TABLE.create(composite);

        viewer = new CheckboxTableViewer(table);
        // Because check state comes from checkedItems, each viewer.refresh() redraws the
        // checkboxes from that set.
        viewer.setCheckStateProvider(new ConnectionCheckStateProvider(this));

        attachCheckListener();

        final TableColumn colPrologue = new TableColumn(table, SWT.NULL);

        final TableColumn colName = new TableColumn(table, SWT.NULL);
        colName.setText("Name");

        final TableColumn colDbServer = new TableColumn(table, SWT.NULL);
        colDbServer.setText("DB Server");

        final TableColumn colSecurity = new TableColumn(table, SWT.NULL);
        colSecurity.setText("Security");

        final TableColumn colPath = new TableColumn(table, SWT.NULL);
        colPath.setText("Path");

        final TableColumnLayout layout = new TableColumnLayout();

        final int defaultWeight = 2;
        // Weights are relative shares: 2, 20, 15, 25 and 30 add up to 92, so the Path column gets
        // about a third of the width.
        final int prologueWeight = (table.getStyle() & SWT.CHECK) > 0
            ? 2 : defaultWeight;
        layout.setColumnData(colPrologue,
                             new ColumnWeightData(prologueWeight));
        layout.setColumnData(colName, new ColumnWeightData(20));
        layout.setColumnData(colDbServer, new ColumnWeightData(15));
        layout.setColumnData(colSecurity, new ColumnWeightData(25));
        layout.setColumnData(colPath, new ColumnWeightData(30));
        viewer.setContentProvider(new ArrayContentProvider());

        final TableViewerColumn prologueCol = new TableViewerColumn(viewer, colPrologue);
        final TableViewerColumn nameCol = new TableViewerColumn(viewer, colName);
        final TableViewerColumn addressCol = new TableViewerColumn(viewer, colDbServer);
        final TableViewerColumn passwordCol = new TableViewerColumn(viewer, colSecurity);
        final TableViewerColumn pathCol = new TableViewerColumn(viewer, colPath);

        prologueCol.setLabelProvider(new ClosePromptKind(this));
        nameCol.setLabelProvider(createNameLabels());
        addressCol.setLabelProvider(createDbServerLabels());
        passwordCol.setLabelProvider(createSecurityLabels());
        pathCol.setLabelProvider(createPathLabels());

        table.addListener(SWT.PaintItem, (e) -> {
            final Event event = (Event) e;
            final TableItem item = (TableItem) event.item;
            // The line is drawn 4 scaled pixels thick across the full column width at the bottom
            // of the cell. The previous line width is restored, so later painting is unaffected.
            if (highlightFilter != null && highlightFilter.isHighlighted(item.getData())) {
                final TableColumn column = table.getColumn(event.index);
                final int width = column.getWidth();
                final int lineWidth = event.gc.getLineWidth();
                event.gc.setLineWidth(SwtUtils.scale(4));
                event.gc.drawLine(event.x, event.y + event.height, event.x + width, event.y + event.height);
                event.gc.setLineWidth(lineWidth);
            }
        });

        final Object obj = new ViewerSupport(viewer, new IncompatibleMessages(this));

        composite.setLayout(layout);

        installShortcuts();
    }

    @NotNull
    private ColumnLabelProvider createPathLabels() {
        return new ConnectionTreeLabelProvider(this);
    }

    @NotNull
    private ColumnLabelProvider createSecurityLabels() {
        return new AuthAwareLabelProvider(this);
    }

    @NotNull
    private ColumnLabelProvider createDbServerLabels() {
        return new ConnectionTextLabelProvider(this);
    }

    @NotNull
    private ColumnLabelProvider createNameLabels() {
        return new SelectionHost(this);
    }

    private void attachCheckListener() {
        final ICheckStateListener listener = e -> {
            final Object element = e.getElement();
            final boolean checked = e.getChecked();
            // Only ConnectionDescriptor rows are tracked; events for any other element change
            // nothing.
            if (element instanceof ConnectionDescriptor) {
                final ConnectionDescriptor descriptor = (ConnectionDescriptor) element;

                // For example, with maxChecked 3 and three rows checked, checking a fourth row
                // unchecks it again and leaves the set unchanged.
                if (checked && checkedItems.size() == maxChecked) {
                    viewer.setChecked(element, false);
                    viewer.refresh();
                    return;
                }

                if (checked) {
                    checkedItems.add(descriptor);
                } else {
                    checkedItems.remove(descriptor);
                }
                viewer.refresh();
            }
        };

        viewer.addCheckStateListener(listener);
        // Recording the listener in the inherited list lets setItemChecked replay events to it.
        checkStateListeners.add(listener);
    }

    /**
     * The event is fired by hand so that checkedItems and the maxChecked limit stay in step with
     * programmatic check changes.
     */
    public void setItemChecked(final Object item, final boolean property) {
        viewer.setChecked(item, property);

        final CheckStateChangedEvent event
            = new CheckStateChangedEvent(viewer, item, property);
        for (final ICheckStateListener listener : (List<ICheckStateListener>) checkStateListeners) {
            listener.checkStateChanged(event);
        }
    }

    @Override
    protected void installShortcuts() {
        final ShortcutTable shortcuts = new ShortcutTable();
        // Ctrl-style "select all" selects table rows; it does not check them.
        shortcuts.bind(Shortcut.GENERAL_SELECT_ALL).to(table::selectAll);
        ShortcutRegistry.register(getControl(), shortcuts);
    }

    public void setSelectable(final boolean property) {
        selectable = property;
    }

    public void setMaxChecked(final int val) {
        maxChecked = val;
    }

    public boolean isNotChecked(final ConnectionDescriptor descr) {
        return !checkedItems.contains(descr);
    }

    public boolean isLimitReached() {
        // Unlike the listener, this reports the limit only while the ROBO feature flag is enabled;
        // otherwise it returns false.
        return FeatureFlag.ROBO.isEnabled() ? checkedItems.size() == maxChecked : false;
    }

    public boolean canCheck(final ConnectionDescriptor descr) {
        return isNotChecked(descr) && !isLimitReached();
    }

    public void markChecked(final ConnectionDescriptor descr) {
        // Adds the descriptor without a limit check or a viewer refresh, so the checkbox updates
        // only on the next refresh.
        checkedItems.add(descr);
    }

    public Set getCheckedItems() {
        return checkedItems;
    }
}
