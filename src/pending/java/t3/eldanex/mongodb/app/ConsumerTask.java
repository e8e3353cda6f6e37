package t3.eldanex.mongodb.app;

import java.util.function.Consumer;

import t3.utils.tasks.base.AbstractTask;

class ConsumerTask extends AbstractTask {
	ConsumerTask(MongoAppContext owner, Consumer callback) {
		this.owner = owner;
		this.callback = callback;
	}

	@Override
	public void run() {
		callback.accept(getError());
	}
	
	final MongoAppContext owner;
	final Consumer callback;
}
