package t3.eldanex.gui.query;

import org.eclipse.swt.widgets.Menu;

/** Adds items to a menu of the Aggregation Editor. */
public interface MenuContribution {

	void contributeToMenu(Menu menu);
}
