package t3.core.operations;

/**
 * What a write operation does to the documents it selects.
 */
public enum ActionType {
	/**
	 * History records Delete as a delete and the other two actions as an update.
	 */
	Insert,
	Update,
	Delete
}
