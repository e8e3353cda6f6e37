/*
 * Wraps where an export writes: one collection, as a CollectionTarget, or a ContainerTarget, plus
 * a TargetState with an enabled flag and a name. toMap and fromMap store the wrapped target under
 * a "collection" or "container" key. The display and connection getters answer from the collection
 * target and give null or fixed text for containers. A container map that ContainerTarget.fromMap
 * cannot rebuild still yields a target, disabled and named after its stored path.
 */
package t3.utils.export.target;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.eclipse.jface.viewers.StyledString;

import app.utils.Feature;
import app.utils.PermissionChecker;
import app.utils.connman.ConnectionSettings;
import t3.utils.export.ContainerTarget;
import t3.utils.export.DisplayItem;

public class ExportTarget implements DisplayItem  {

    /**
     * Not written by toMap nor used by equals or hashCode, so enabled and name are lost on a round
     * trip, and two targets differing only here are equal.
     */
    private final TargetState state = TargetState.createDefault();
    /**
     * Each constructor sets only one of these two, and either may be null; isCollection picks the
     * branch every getter takes.
     */
    private CollectionTarget collectionTarget;
    private ContainerTarget containerTarget;

    public ExportTarget(CollectionTarget collectionTarget) {
        this.collectionTarget = collectionTarget;
    }

    public ExportTarget(ContainerTarget containerTarget) {
        this.containerTarget = containerTarget;
    }

    public boolean isCollection() {
        return collectionTarget != null;
    }

    public CollectionTarget getCollection() {
        return collectionTarget;
    }

    public ContainerTarget getContainer() {

        return containerTarget;
    }

    public String getTypeName() {
        // Yields "COLLECTION", the container's own type, or "INVALID" when neither target is held.
        return isCollection() ? "COLLECTION" : containerTarget == null ? "INVALID" : containerTarget.getType();
    }

    public Map toMap() {
        Map map = new HashMap();

        if(isCollection()) {
            map.put("collection", collectionTarget.toMap());
        } else if(containerTarget != null) {
            map.put("container", containerTarget.toMap());
        }

        return map;
    }

    public static ExportTarget fromMap(Map map) {
        Object collection = map.get("collection");
        // A missing or null "collection" entry means a container target; a "container" value that
        // is not a Map is passed on as null.
        if(collection == null) {
            Object container = map.get("container");
            return fromContainerMap(container instanceof Map ? (Map) container : null);
        } else {
            return new ExportTarget(CollectionTarget.fromMap((Map) collection));
         }
    }

    private static ExportTarget fromContainerMap(Map container) {
        ContainerTarget target = ContainerTarget.fromMap(container);
        ExportTarget exportTarget = new ExportTarget(target);
        // For a container map {"path": "/out/a"} that could not be rebuilt, the result is disabled
        // and named "/out/a"; without a string path, getName returns an empty string.
        if(target == null) {
            exportTarget.setEnabled(false);
            Object path = null;
            if(container != null && (path = container.get("path")) instanceof String) {
                path = ((String) path);
            } else {
                path = null;
            }
            exportTarget.setName((String) path);
        }
        return exportTarget;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ExportTarget that = (ExportTarget) o;
        return Objects.equals(collectionTarget, that.collectionTarget) &&
                Objects.equals(containerTarget, that.containerTarget);
    }

    @Override
    public int hashCode() {
        return Objects.hash(collectionTarget, containerTarget);
    }

    @Override
    public String getDisplayName() {
        if (this.isCollection()) {
            return this.collectionTarget.getLabel();
        } else {
            // Container targets show their toString; a target holding neither shows fixed text.
            return this.containerTarget == null ? new String("Invalid target") : this.containerTarget.toString();
        }
    }

    @Override
    public StyledString getStyledDisplayName() {
        return this.isCollection() ? this.collectionTarget.getStyledLabel() : new StyledString(this.getDisplayName());
    }

    /**
     * Only collection targets report a status; "Not Connected" means the registry has no entry for
     * the target's connection id.
     */
    @Override
    public String getConnectionStatus() {
        String connectionStatus = null;
        if (this.isCollection()) {
            ConnectionSettings conn = this.collectionTarget.getConnection();
            connectionStatus = conn == null ? "Not Connected" : conn.getDescription();
        }
        return connectionStatus;
    }

    @Override
    public String getTargetDatabaseName() {
        return this.isCollection() ? this.collectionTarget.getDatabaseName() : null;
    }

    @Override
    public String getSelectionName() {
        return this.isCollection() ? this.collectionTarget.getSelectionName() : null;
    }

    @Override
    public String getConnectionHost() {
        return this.collectionTarget == null ? null : connectionHost(this.collectionTarget.getConnection());
    }

    @Override
    public String getConnectionPort() {
        return this.collectionTarget == null ? null : connectionPort(this.collectionTarget.getConnection());
    }

    @Override
    public String getExtraInfo() {
        return null;
    }

    @Override
    public boolean isReadOnly() {
        // True only when the read-only lock feature is granted and the collection's connection is
        // tunnelled; container targets and unknown connections are never read-only.
        ConnectionSettings connection = this.collectionTarget == null ? null : this.collectionTarget.getConnection();
        if(connection == null) {
            return false;
        } else {
            return PermissionChecker.hasFeature(Feature.READ_ONLY_LOCK) && connection.isTunnelled();
        }
    }

    public void setEnabled(boolean enabled) {
        this.state.setEnabled(enabled);
    }

    public void setName(String name) {
        this.state.setName(name);
    }

    public boolean isEnabled() {
        return this.state.isEnabled();
    }

    /**
     * An empty string, not null, when no name was set.
     */
    public String getName() {
        return this.state.getName();
    }

}
