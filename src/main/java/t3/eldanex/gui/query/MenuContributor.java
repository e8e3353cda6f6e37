package t3.eldanex.gui.query;

import org.eclipse.swt.widgets.Menu;

/** Adds items to the Aggregation Editor's save menu. */
public interface MenuContributor {

	void addTo(Menu parent);
}
