package t3.utils.tasks.data.session;

import java.util.List;

/**
 * A write session that takes its items in batches: opened with {@link #show()}, fed with
 * {@link #process(List)}, and always ended with {@link #close()}.
 */
public interface BatchSession {

	/** Opens the session before the first batch. */
	void show() throws Exception;

	/** Writes one batch of items. */
	void process(List items) throws Exception;

	/** Ends the session; called after a failure too. */
	void close();
}
