package t3.eldanex.gui.chatGPT.model;

import java.util.List;

/** Something that holds scanned fields. */
public interface FieldTree {

	/**
	 * In CollectionPromptData this is the live list, not a copy.
	 */
	List<SchemaField> getFields();
}
