/*
 * Describes the collection tab as a saved-state composite that reports type "CollectionTab",
 * version 2 and the COLLECTION_TAB feature, and builds a CollectionTab bound to itself for a given
 * kind.
 */
package app.eldanex.gui;

import java.util.Map;

import app.utils.Feature;
import t3.utils.state.CompositeBase;
import t3.utils.state.CompositeKind;
import t3.utils.state.Restorable;

public class CollectionTabFeature extends CompositeBase {
    public CollectionTabFeature() {
    }

    public CollectionTabFeature(Map data) {
        // Stored data is passed straight to CompositeBase.
        super(data);
    }

    @Override
    public int getVersion() {
        return 2;
    }

    @Override
    public String getType() {
        return "CollectionTab";
    }

    public CollectionTab createTab(CompositeKind kind) {
        return new CollectionTab(this, kind);
    }

    @Override
    public Feature getAppFeature() {
        return Feature.COLLECTION_TAB;
    }

    @Override
    public Restorable createRestorable(CompositeKind kind) {
        // Restoring goes through createTab, so a restored tab is built the same way as a newly
        // created one.
        return createTab(kind);
    }
}
