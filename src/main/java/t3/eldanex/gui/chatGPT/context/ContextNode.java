package t3.eldanex.gui.chatGPT.context;

import java.util.List;

import t3.utils.gui.icons.IconKey;

/** The tree node of the mention popup; only leaves carry an item and get a checkbox. */
record ContextNode(String label, ContextItem item, IconKey icon, List<MentionTreeRow> children) implements MentionTreeRow {

	boolean hasCheckbox() {
		// Rows without an item get no checkbox.
		return hasItem();
	}

	/** The item whose attached state the row's checkbox shows. */
	ContextItem isChecked() {
		return item;
	}
}
