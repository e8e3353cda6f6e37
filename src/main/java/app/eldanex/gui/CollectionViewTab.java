/*
 * Persistable state for a collection view tab, reporting version 1, type "ViewTab" and the
 * COLLECTION_TAB feature; restoring it builds a new ViewTab from this state and the requested
 * kind.
 */
package app.eldanex.gui;

import java.util.Map;

import app.utils.Feature;
import t3.utils.state.CompositeBase;
import t3.utils.state.CompositeKind;
import t3.utils.state.Restorable;

public class CollectionViewTab extends CompositeBase {

    public CollectionViewTab() {
    }

    /**
     * Rebuilds the state from a saved map, which is handed unchanged to CompositeBase.
     */
    public CollectionViewTab(Map data) {
        super(data);
    }
    @Override
    public int getVersion() {
        return 1;
    }
    @Override
    public String getType() {
        return "ViewTab";
    }

    @Override
    public Feature getAppFeature() {
        return Feature.COLLECTION_TAB;
    }

    public ViewTab newTabInstance(CompositeKind kind) {
        return new ViewTab(this, kind);
    }

    @Override
    public Restorable createRestorable(CompositeKind kind) {
        // Delegates to newTabInstance, so a subclass that overrides newTabInstance also changes
        // what restoring produces.
        return newTabInstance(kind);
    }
}
