package t3.eldanex.gui.chatGPT.context;

import java.util.List;

import t3.utils.gui.icons.IconKey;

/**
 * A row of the mention popup's tree: a group header with children, or a leaf that stands for one
 * context item the user can attach.
 */
interface MentionTreeRow {

	/** A leaf for one context item. */
	static MentionTreeRow of(String label, ContextItem item, IconKey icon) {
		return new ContextNode(label, item, icon, List.of());
	}

	/** A group header. */
	static MentionTreeRow of(String label, IconKey icon, List<MentionTreeRow> children) {
		return new ContextNode(label, null, icon, children != null ? List.copyOf(children) : List.of());
	}

	String label();

	ContextItem item();

	IconKey icon();

	List<MentionTreeRow> children();

	default boolean hasItem() {
		return item() != null;
	}

	/** The item the row toggles; {@code null} for group headers. */
	default ContextItem getId() {
		return item();
	}
}
