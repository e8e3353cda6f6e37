/*
 * State descriptor of type "SearchIndexTab", version 1, whose properties are kept by
 * CompositeBase. Restoring builds a SearchIndexTab from this descriptor for the given kind.
 */
package app.searchindex.ui;

import java.util.Map;

import app.eldanex.gui.DatabaseInfoBar;

import t3.utils.state.CompositeBase;
import t3.utils.state.CompositeKind;
import t3.utils.state.Restorable;

/** Composite descriptor for persisting {@link SearchIndexTab} state. */
public class SearchIndexTabDescriptor extends CompositeBase {

    public SearchIndexTabDescriptor() {
    }

    public SearchIndexTabDescriptor(final Map<String, Object> properties) {
        super(properties);
    }

    @Override
    public int getVersion() {
        return 1;
    }

    @Override
    public String getType() {
        return "SearchIndexTab";
    }

    /** Keeps the state of the tab's database info bar. */
    public void add(final DatabaseInfoBar infoBar) {
        // Stores the info bar's saved state as a map under the key DatabaseInfoBar provides.
        put(DatabaseInfoBar.getSubordinateStateKey(), infoBar.saveState().toMap());
    }

    public SearchIndexTab createTab(final CompositeKind kind) {
        return new SearchIndexTab(this, kind);
    }

    /**
     * Delegates to createTab, so restoring always yields a new SearchIndexTab.
     */
    @Override
    public Restorable createRestorable(final CompositeKind kind) {
        return createTab(kind);
    }
}
