package app.utils;

/**
 * A tab whose query can be loaded from and saved as a task, through the File menu's Load and Save
 * task items.
 */
public interface VisualQueryTaskPanel {

	void loadTask();

	void saveTask();

	void saveTaskAs();
}
