package t3.eldanex.gui.index.options;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/** Writes the chosen 2dsphere index version into the options. */
class SphereVersionListener extends SelectionAdapter {

	final GeoIndexOptionsPage page;

	SphereVersionListener(GeoIndexOptionsPage page) {
		this.page = page;
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		// The page applies its values itself; this listener holds no state.
		page.applyValues();
	}
}
