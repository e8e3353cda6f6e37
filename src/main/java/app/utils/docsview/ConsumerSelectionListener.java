/*
 * Adapts an SWT selection listener to a Consumer: each widgetSelected event is passed unchanged to
 * the handler.
 */
package app.utils.docsview;

import java.util.function.Consumer;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ConsumerSelectionListener extends SelectionAdapter {
	final Consumer handler;

	ConsumerSelectionListener(Consumer handler) {
		this.handler = handler;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		handler.accept(e);
	};
}
