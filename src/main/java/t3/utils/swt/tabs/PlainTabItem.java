/*
 * A CTabItem with no added behaviour, passing folder, style and index to the superclass.
 */
package t3.utils.swt.tabs;

import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;

public class PlainTabItem extends CTabItem {
	public PlainTabItem(CTabFolder parent, int style, int index) {
		super(parent, style, index);
	}
}
