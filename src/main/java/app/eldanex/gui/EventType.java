package app.eldanex.gui;

/** What {@link GuiEvents} tells the open tabs. */
enum EventType {
	/** A view's definition changed: its open tab shows the view's documents again. */
	VIEW_DEFINITION_CHANGED
}
