package t3.eldanex.gui.chatGPT.context;

/** Whether an item was attached, included in the selection, and the working tab, before a change. */
record SelectionState(boolean contained, boolean included, boolean active) {

	boolean isContained() {
		return contained;
	}

	boolean isIncluded() {
		return included;
	}

	boolean isActive() {
		return active;
	}
}
