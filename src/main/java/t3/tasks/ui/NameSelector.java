package t3.tasks.ui;

import java.util.Optional;

/**
 * Represents a name selector
 */
public interface NameSelector {

    /**
     * @return the currently selected name
     */
    Optional getSelection();

    /**
     * Convenience to set the name selection
     * @param name name
     */
    void setSelection(String name);

    /**
     * @return true if the selection has changed
     */
    default boolean hasChanged() {
        return false;
    }

    /**
     * Convenience to create a fixed name selector
     * @param name name
     * @return a selector for the given name
     */
    static NameSelector forName(String name) {
        // The returned selector is built from the given name only.
        return new FixedMessageTarget(name);
    }
}
