/*
 * Wraps a HandlerEntry container with a validity state that starts as valid. toMap stores the
 * container's map, and the invalid path only when the target is invalid. fromMap treats any stored
 * invalid path as marking the target invalid, so a valid target stays valid after a round trip.
 * Equality and hashing use only the container and ignore validity.
 */
package t3.eldanex.gui.model;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import t3.utils.export.HandlerEntry;

public class ScriptTarget {
    /**
     * Each target gets its own state object; the reference is final but its contents change
     * through setValid and setInvalidPath.
     */
    private final TargetState state = TargetState.createDefault();
    private HandlerEntry container;

    public ScriptTarget(HandlerEntry container) {
        this.container = container;
    }

    public HandlerEntry getContainer() {
        return container;
    }

    public String getContainerType() {
        return this.container.getType();
    }

    public Map toMap(){
        Map export = new HashMap();
        export.put("container", container.toMap());

        if (!isValid()) {
            export.put("invalidPath", getInvalidPath());
        }

        return export;
    }

    public static ScriptTarget fromMap(Map map){
        ScriptTarget scriptTarget = new ScriptTarget(HandlerEntry.fromMap((Map)map.get("container")));
        if( null != map.get("invalidPath") ){
            scriptTarget.setInvalidPath((String)map.get("invalidPath"));
            scriptTarget.setValid(false);
        }
        return scriptTarget;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ScriptTarget that = (ScriptTarget) o;
        return Objects.equals(container, that.container);
    }

    @Override
    public int hashCode() {
        return Objects.hash(container);
    }

    public String describe() {
        // Also copied into ScriptJobUnit.targetFilePath by setTarget.
        return container.toString();
    }

    public void setValid(boolean val) {
        state.setValid(val);
    }

    public void setInvalidPath(String invalidPath) {
        state.setInvalidPath(invalidPath);
    }

    public boolean isValid() {
        return state.isValid();
    }

    public String getInvalidPath() {
        return state.getInvalidPath();
    }
}
