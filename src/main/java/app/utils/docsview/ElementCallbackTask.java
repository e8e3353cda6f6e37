/*
 * When run, passes target, values[0] and getError() to the callback. values is held by reference,
 * so whatever sits in values[0] at run time is delivered, and an empty array throws.
 */
package app.utils.docsview;

import app.utils.ElementCallback;
import t3.utils.tasks.base.AbstractTask;

class ElementCallbackTask extends AbstractTask {
	final DocsController owner;
	final ElementCallback callback;
	final RequestHandle target;
	final long[] values;

	ElementCallbackTask(DocsController owner, ElementCallback callback, RequestHandle target, long[] values) {
		this.owner = owner;
		this.callback = callback;
		this.target = target;
		this.values = values;
	}

	@Override
	public void run() {
		this.callback.accept(target, values[0], getError());
	}

}
