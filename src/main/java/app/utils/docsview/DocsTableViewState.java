/*
 * Keeps the persisted layout of a documents table: per-column width, visibility and position,
 * per-column and per-level embedded-field expansion, and the key sort order. Column and level
 * entries are created lazily through compute calls on concurrent maps the first time any getter or
 * setter touches them, so plain reads also add entries. The whole state round-trips through
 * XStream text, which also backs copy, and isEmpty reports whether anything differs from a fresh
 * instance.
 */
package app.utils.docsview;

import com.thoughtworks.xstream.XStream;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import app.utils.Serializer;
import t3.utils.swt.SwtUtils;
import utils.docsview.tableview.DocsTableNode;
import utils.docsview.tableview.DocsTableColumn;

public final class DocsTableViewState implements ViewState {
    public final transient int defaultColumnWidth;
    public final transient int defaultRowHeight;

    /**
     * Keyed by a ColumnSortKey built from the column; the bulk reset methods below only reach
     * entries that some earlier call has already created.
     */
    final ConcurrentHashMap<ColumnSortKey, ColumnState> columnStates = new ConcurrentHashMap<>();
    public SortOrder keyOrder = null;

    public DocsTableViewState(int defaultColumnWidth, int defaultRowHeight) {
        this.defaultColumnWidth = defaultColumnWidth;
        this.defaultRowHeight = defaultRowHeight;
    }

    public DocsTableViewState() {
        // The raw values 125 and 10 pass through SwtUtils.scale, so the stored defaults are the
        // scaled results, not these numbers.
        this(SwtUtils.scale(125), SwtUtils.scale(10));
    }

    public static void registerConverters(XStream xStream) {
        xStream.registerConverter(new DocsTableViewStateConverter());
        xStream.aliasType("DocsTableViewState", DocsTableViewState.class);
    }

    public void setKeyOrder(SortOrder keyOrder) {
        this.keyOrder = keyOrder;
    }

    public SortOrder getKeyOrder() {
        return keyOrder;
    }

    public void resetColumnWidths() {
        for (ColumnState columnState : columnStates.values()) {
            columnState.width = defaultColumnWidth;
        }
    }

    public void showAllColumns() {
        for (ColumnState columnState : columnStates.values()) {
            columnState.isHidden = false;
        }
    }

    public void fillZeroColumnWidths() {
        for (ColumnState columnState : columnStates.values()) {
            if (columnState.width == 0) {
                columnState.width = defaultColumnWidth;
            }
        }
    }

    /**
     * Any failure while parsing, including a root of another type failing the cast, yields a fresh
     * default state instead of an exception.
     */
    public static DocsTableViewState fromXml(String xml) {
        try {
            return (DocsTableViewState) Serializer.getXStream().fromXML(xml);
        } catch (Exception e) {
            return new DocsTableViewState();
        }
    }

    @Override
    public String asText() {
        return Serializer.getXStream().toXML(this);
    }

    @Override
    public boolean isEmpty() {
        // A state whose columns were only read, never changed, still counts as empty because newly
        // created ColumnState entries are default.
        return keyOrder == null && columnStates.values().stream().allMatch(ColumnState::isDefault);
    }

    public void clear() {
        keyOrder = null;
        columnStates.clear();
    }

    /**
     * Deep copy by serialising and parsing again; if that round trip fails, fromXml hands back a
     * default state.
     */
    public DocsTableViewState copy() {
        return fromXml(asText());
    }

    private LevelState getLevelState(DocsTableNode docRoot, DocsTableColumn column) {
        // compute keeps an existing entry or installs a new one atomically for the key, so
        // concurrent callers share one LevelState per column and level path.
        return getColumnState(column).levelStates.compute(docRoot.getLevelPath(),
                (path, levelState) -> levelState != null ? levelState : new LevelState()
        );
    }

    private ColumnState getColumnState(DocsTableColumn column) {
        return columnStates.compute(new ColumnSortKey(column),
                (c, columnState) -> columnState != null ? columnState : new ColumnState(defaultColumnWidth)
        );
    }

    public int getColumnWidth(DocsTableColumn column) {
        return getColumnState(column).width;
    }

    public void setColumnWidth(DocsTableColumn column, int width) {
        getColumnState(column).width = width;
    }

    public boolean isColumnHidden(DocsTableColumn column) {
        return getColumnState(column).isHidden;
    }

    public void showColumn(DocsTableColumn column) {
        getColumnState(column).isHidden = false;
    }

    public void hideColumn(DocsTableColumn column) {
        getColumnState(column).isHidden = true;
    }

    public void resetEmbeddedExpansion() {
        for (ColumnState columnState : columnStates.values()) {
            for (LevelState levelState : columnState.levelStates.values()) {
                levelState.expandEmbeddedFields = false;
            }
        }
    }

    public void setExpandEmbeddedFields(DocsTableNode docTableRoot, DocsTableColumn column, boolean expandEmbeddedFields) {
        getLevelState(docTableRoot, column).expandEmbeddedFields = expandEmbeddedFields;
    }

    public boolean getExpandEmbeddedFields(DocsTableNode docTableRoot, DocsTableColumn column) {
        return getLevelState(docTableRoot, column).getExpandEmbeddedFields();
    }

    public void applyColumnIndexes(Map<String, Integer> columnIndexMap) {
        // Every column's index is replaced: a column whose path string is absent from the map gets
        // null, which also makes it default again in that respect.
        this.columnStates.forEach((columnSortKey, columnState) -> columnState.columnIndex =
                columnIndexMap.getOrDefault(columnSortKey.viewPath.toStringFrom(null), null));
    }

    public Map<String, Integer> getColumnIndexes() {
        // Only columns with an index are included; if two keys render to the same path string, the
        // first value met is kept.
        return this.columnStates.entrySet().stream()
                .filter(entry -> entry.getValue().columnIndex != null)
                .collect(Collectors.toMap(entry -> entry.getKey().viewPath.toStringFrom(null),
                        entry -> entry.getValue().columnIndex, (integer, integer2) -> integer));
    }
}
