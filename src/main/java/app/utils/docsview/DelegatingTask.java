/*
 * Wraps an AbstractCommand as a read-only task tied to a controller, so executing the task runs
 * the command and the reported duration is the command's own.
 */
package app.utils.docsview;

import t3.utils.tasks.base.AbstractCommand;

class DelegatingTask extends app.utils.docsview.ReadOnlyTask {

	private final AbstractCommand command;
	final DocsController owner;

	public DelegatingTask(DocsController owner, AbstractCommand delegate) {
		super(owner);
		this.owner = owner;
		this.command = delegate;
	}

	@Override
	public void execute() {
		this.command.run();
	}

	@Override
	public long getDurationMs() {
		return this.command.getDurationMs();
	}

}
