package app.eldanex.gui;

/**
 * What decides whether a task may write to the collection of the active tab: whether a collection
 * tab restricts it at all, whether the tab's documents lack their id (projected out), whether the
 * tab is read-only, and whether the task's target is the tab's own collection.
 */
record AccessState(boolean restricted, boolean idExcluded, boolean readOnly, boolean allowed) {

	/**
	 * Getter-style accessors alongside the record's own; both return the same component.
	 */
	boolean isRestricted() {
		return restricted;
	}

	boolean isIdExcluded() {
		return idExcluded;
	}

	boolean isReadOnly() {
		return readOnly;
	}

	boolean isAllowed() {
		return allowed;
	}
}
