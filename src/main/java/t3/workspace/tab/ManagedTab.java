package t3.workspace.tab;

/**
 * A tab that stays open when its connection is refreshed: instead of being closed with the other tabs
 * of the connection, it is set up again on the refreshed connection.
 */
public interface ManagedTab {

	/** Sets the tab up again after its connection was refreshed. */
	void reinitialize();
}
