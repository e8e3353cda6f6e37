package t3.utils.tracking;

/**
 * A task that is tracked while it runs; its type names the kind of work in the tracker.
 */
public abstract class TrackedTask {

	/** The kind of work, such as the view the task serves. */
	public abstract String getType();
}
