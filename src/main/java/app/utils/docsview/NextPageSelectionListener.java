/*
 * On selection, refreshes the panel's view first and then advances it to the next page.
 */
package app.utils.docsview;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class NextPageSelectionListener extends SelectionAdapter {
	NextPageSelectionListener(DocsPanel target) {this.target = target;}

	final DocsPanel target;


	@Override public void widgetSelected(SelectionEvent evt) {
		target.refreshView();
		target.showNextPage();
	}

}
