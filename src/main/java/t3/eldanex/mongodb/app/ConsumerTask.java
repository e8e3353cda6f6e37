/*
 * Passes getError() to the callback without checking hasFailed(), so the callback must tell
 * success from failure itself.
 */
package t3.eldanex.mongodb.app;

import java.util.function.Consumer;

import t3.utils.tasks.base.AbstractTask;

class ConsumerTask extends AbstractTask {
	ConsumerTask(MongoApp owner, Consumer callback) {
		this.owner = owner;
		this.callback = callback;
	}

	@Override
	public void run() {
		callback.accept(getError());
	}
	
	final MongoApp owner;
	final Consumer callback;
}
