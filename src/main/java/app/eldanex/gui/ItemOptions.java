package app.eldanex.gui;

import java.util.List;

import t3.utils.connlist.TreeEntry;

/**
 * A collection that was created outside the tree (by a query or a tool): its name, whether it is
 * capped, its indexes and the query tab it came from.
 */
public final class ItemOptions {

    private final String name;
    /**
     * Boxed Boolean: null is possible and differs from false, so unboxing needs a check first.
     */
    private final Boolean capped;
    /**
     * The list is kept as given, not copied.
     */
    private final List<TreeEntry> indexes;
    private final String originQueryId;

    public ItemOptions(String name, Boolean capped, List<TreeEntry> indexes, String originQueryId) {
        this.name = name;
        this.capped = capped;
        this.indexes = indexes;
        this.originQueryId = originQueryId;
    }

    public String getName() {
        return name;
    }

    public Boolean getCapped() {
        return capped;
    }

    public List<TreeEntry> getIndexes() {
        return indexes;
    }

    public String getOriginQueryId() {
        return originQueryId;
    }
}
