package t3.model;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import app.utils.Serializer;
import t3.tasks.ui.TaskType;
import t3.utils.gui.icons.IconKey;

/**
 * A saved task or task folder. Tasks keep their configuration in the subclass; each is stored as
 * one file (see {@link t3.tasks.TaskRepository}).
 */
public abstract class DataItem {

    /**
     * Identity of the item: equals and hashCode use only the id, so two items with the same id are
     * equal whatever their names or settings.
     */
    private UUID id = UUID.randomUUID();
    private String name = "";
    /** The folder the item is in; null for the top level. */
    private UUID collectionId;
    /**
     * getAttributes replaces a null map with an empty one, so callers never see null here.
     */
    private Map<String, Object> attributes = new HashMap<>();
    /** Set on items the user deleted, which are kept only as a record. */
    private boolean deleted;
    /** Set on items the user may not change (e.g. shared with the user read-only). */
    private boolean readOnly;
    /** The file the item was read from or written to; not stored. */
    private transient Path location;

    public abstract TaskType getType();

    public UUID getId() {
        return id;
    }

    /** Gives the item a new identity, e.g. for "save as". */
    public void renewId() {
        id = UUID.randomUUID();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public UUID getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(UUID collectionId) {
        this.collectionId = collectionId;
    }

    /** The key children of a folder are listed by. */
    public UUID getKey() {
        return id;
    }

    public Path getLocation() {
        return location;
    }

    public void setLocation(Path location) {
        this.location = location;
    }

    /** Free-form values kept with the item, e.g. its schedule. */
    public Map<String, Object> getAttributes() {
        // Created on first use, so a null map never reaches the caller.
        if (attributes == null) {
            attributes = new HashMap<>();
        }
        return attributes;
    }

    public void setAttributes(Map<String, Object> attributes) {
        // Copies the map, so later changes to the caller's map do not reach the item; null gives
        // an empty map.
        this.attributes = attributes == null ? new HashMap<>() : new HashMap<>(attributes);
    }

    public IconKey getIcon() {
        return getType().getIcon();
    }

    public boolean isDeleted() {
        return deleted;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    /** Whether the item can be opened in an editor tab. */
    public boolean isLoadable() {
        return true;
    }

    /** Whether its name can be edited in place (folders). */
    public boolean isEditable() {
        return false;
    }

    /** Whether the item is a folder that holds other items. */
    public boolean isCollection() {
        // Folders are the items that hold others; a subclass changes this only by overriding
        // isResource.
        return isResource();
    }

    /** Whether the item holds other items (folders). */
    public boolean isResource() {
        return false;
    }

    /** Opens the task in its editor tab, in the given tab folder. */
    public void run(t3.utils.swt.tabs.TabFolderManager manager) {
        app.eldanex.gui.OpenTabManager.getInstance().open(manager, -1, this);
    }

    /** A deep copy with the same id, made by storing and reading it back. */
    public DataItem copy() {
        // Writing to XML and reading it back gives a deep copy with the same id, so the copy
        // equals this item.
        DataItem copy = (DataItem) Serializer.createXStream().fromXML(Serializer.createXStream().toXML(this));
        // The location is transient and lost in the XML, so it is carried over here.
        copy.location = location;
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        // A copy or a renamed item equals the original, so a set holds only one of them.
        return o instanceof DataItem other && Objects.equals(id, other.id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return name;
    }
}
