/*
 * Calls refreshView on the DocsPanel each time the widget it listens to gains focus.
 */
package app.utils.docsview;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;

class FocusRefreshListener extends FocusAdapter {
	final DocsPanel target;

	FocusRefreshListener(DocsPanel target) {
		this.target = target;
	}

	@Override
	public void focusGained(FocusEvent e) {
		target.refreshView();
	}
	
}
