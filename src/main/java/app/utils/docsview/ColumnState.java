/*
 * Holds the saved layout of one table column: width, hidden flag, an optional position index and
 * per-level state keyed by view level path; isDefault is true only when every one of these still
 * matches a freshly built instance.
 */
package app.utils.docsview;

import java.util.concurrent.ConcurrentHashMap;

class ColumnState implements app.utils.XmlPersistable {
    /**
     * Transient, so it is not persisted; it is the width a new instance starts with and the
     * baseline isDefault compares against.
     */
    public final transient int defaultColumnWidth;
    public int width;
    public boolean isHidden;

    final ConcurrentHashMap<ViewLevelPath, LevelState> levelStates = new ConcurrentHashMap<>();

    Integer columnIndex;

    public ColumnState(int defaultColumnWidth) {
        this.width = defaultColumnWidth;
        this.defaultColumnWidth = defaultColumnWidth;
        this.columnIndex = null;
    }

    public boolean isDefault() {
        if (width != defaultColumnWidth) {
            return false;
        }
        if (isHidden) {
            return false;
        }
        if(columnIndex != null) {
            return false;
        }

        return levelStates.values().stream().allMatch(LevelState::isDefault);
    }

    public void setColumnIndex(int columnIndex) {
        this.columnIndex = columnIndex;
    }
}
