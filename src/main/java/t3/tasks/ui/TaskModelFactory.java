package t3.tasks.ui;

import java.util.concurrent.Executor;

import app.lens.RemoteSender;
import app.lens.ViewCreationValidator;

/**
 * What the remote save of a view works with: the validator that checks the request and builds the
 * view task, the dialog that asks for the view's name, the sender, where feedback goes, and the
 * executor the outcome is handled on.
 */
final class TaskModelFactory {

	private final ViewCreationValidator store;
	private final NameProvider nameProvider;
	private final RemoteSender sender;
	private final RemoteSaveTarget target;
	private final Executor executor;

	/**
	 * Keeps the arguments as given; none is checked for null here, so a missing one only shows up
	 * when a caller of its getter uses it.
	 */
	TaskModelFactory(ViewCreationValidator store, NameProvider nameProvider, RemoteSender sender,
			RemoteSaveTarget target, Executor executor) {
		this.store = store;
		this.nameProvider = nameProvider;
		this.sender = sender;
		this.target = target;
		this.executor = executor;
	}

	ViewCreationValidator getStore() {
		return store;
	}

	NameProvider getNameProvider() {
		return nameProvider;
	}

	RemoteSender getSender() {
		return sender;
	}

	RemoteSaveTarget getTarget() {
		return target;
	}

	Executor getExecutor() {
		return executor;
	}
}
