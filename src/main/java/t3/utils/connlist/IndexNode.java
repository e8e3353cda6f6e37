/*
 * Wraps one index entry as a tree node under an index group, and the constructor registers the
 * node with that group, so creating the node is enough to list it. Name, hidden state and the
 * id-index test read through to the wrapped entry. Colors go through the connection's color
 * manager, keyed by database, a system-or-collections folder, collection and index name. Equality
 * rests on the index name plus the owning group, so two nodes for the same named index in one
 * group compare equal.
 */
package t3.utils.connlist;

import java.util.Objects;

import org.eclipse.swt.graphics.Color;

import app.utils.connman.MongoServerConnection;

public class IndexNode extends ObjectNode {

    private TreeEntry index;
    private final IndexGroupNode owner;
    private boolean selected = false;

    /**
     * The owner must be non-null, because addIndex is called on it right away. Owner is final and
     * set only here, so the later null checks on owner never find a null from this constructor.
     */
    public IndexNode(TreeEntry index, IndexGroupNode owner) {
        this.index = index;
        this.owner = owner;
        owner.addIndex(this);
    }

    @Override
    public String getName() {
        // The clustered check runs first, so an index that is both clustered and hidden shows only
        // the " (clustered)" suffix.
        if (index.isClustered()) {
            return index.getName() + " (clustered)";
        }
        if (index.isHidden()) {
            return index.getName() + " (hidden)";
        }
        return index.getName();
    }

    public String getIndexName() {
        return index.getName();
    }

    public IndexGroupNode getOwner() {
        return owner;
    }

    public TreeEntry getIndex() {
        return index;
    }

    @Override
    public DatabaseNode getCollection() {
        if (owner == null) return null;
        return owner.getDatabase();
    }

    public String getCollectionName() {
        if (owner == null) return null;
        return owner.getCollectionNode().getName();
    }

    public String getDatabaseName() {
        if (getOwner() == null) return "";
        return getOwner().getDatabase().getName();
    }

    public boolean isIdIndex() {
        // A clustered index counts as the id index whatever its name, so an index named "pk" that
        // is clustered also returns true.
        return index.getName().equals("_id_") || index.isClustered();
    }

    @Override
    public String toString() {
        return index.getName();
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isHidden() {
        return index.isHidden();
    }

    public void setHidden(boolean hidden) {
        index.setHidden(hidden);
    }

    @Override
    public void setColor(Color color) {
        if (getConnection() == null || getOwner() == null || getOwner().getParentNode() == null) return;

        // The key ends with getName(), which includes any suffix. Toggling hidden therefore
        // changes which stored color matches (for example "ix" versus "ix (hidden)"). getColor
        // builds the same key and must stay in step with this.
        String parent = MongoServerConnection.isSystemCollection(owner.getDatabase().getName(), getOwner().getName()) ? "$System" : "$Collections";
        getConnection().getColorManager().setColor(color, owner.getDatabase().getName(), parent, getCollectionName(), getName());
    }

    @Override
    public Color getColor() {
        if (getConnection() == null || getOwner() == null) return super.getColor();

        String parent = MongoServerConnection.isSystemCollection(owner.getDatabase().getName(), getOwner().getName()) ? "$System" : "$Collections";
        Color color = getConnection().getColorManager().getColor(owner.getDatabase().getName(), parent, getCollectionName(), getName());

        // With no color stored for this index, it falls back to the color stored for its
        // collection under the same database and folder.
        return color != null ? color : getConnection().getColorManager().getColor(owner.getDatabase().getName(), parent, getCollectionName());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof IndexNode)) return false;
        IndexNode other = (IndexNode) o;

        // Compares the owner with the owner's own equals, and the index only by name, not by the
        // whole entry.
        return Objects.equals(index.getName(), other.index.getName()) &&
                Objects.equals(owner, other.owner);
    }

    @Override
    public int hashCode() {
        return Objects.hash(index.getName(), owner);
    }

    @Override
    public ColorableItem getParentNode() {
        return getOwner();
    }
}
