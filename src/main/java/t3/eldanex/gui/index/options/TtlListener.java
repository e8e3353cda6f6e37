package t3.eldanex.gui.index.options;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/** Turns the TTL text on and off and writes the expiry into the index options. */
class TtlListener extends SelectionAdapter {

	final IndexOptionsPage page;

	TtlListener(IndexOptionsPage page) {
		this.page = page;
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		// The text is enabled first. Then whatever getExpireAfter returns is stored and the
		// listeners are notified.
		page.expireAfterText.setEnabled(page.ttlButton.getSelection());
		page.options.setExpireAfterSeconds(page.getExpireAfter());
		page.notifyChanged();
	}
}
