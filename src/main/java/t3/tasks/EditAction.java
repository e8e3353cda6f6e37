package t3.tasks;

/**
 * A change a button makes to the settings of a dialog before its controls are updated.
 */
@FunctionalInterface
public interface EditAction {
    /**
     * Takes no arguments, so whatever it changes must be reached through captured state.
     */
    void execute();
}
