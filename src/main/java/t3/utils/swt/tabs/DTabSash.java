/*
 * A DetailsSash that takes a number from a static counter, so toString can give names such as
 * "Vertical Sash #3".
 */
package t3.utils.swt.tabs;

import org.eclipse.swt.widgets.Composite;

import t3.utils.swt.DetailsSash;

class DTabSash extends DetailsSash {

	private static int nextSashId = 0;
	private int sashId = nextSashId++;
	
	public DTabSash(Composite parent, int style) {
		super(parent, style);
	}
	
	@Override
	public String toString() {
		// When bit 0x200 of the orientation is set, the text starts with "Horizontal"; otherwise
		// it starts with "Vertical".
		return ((getOrientation() & 0x200) > 0 ? "Horizontal" : "Vertical") + " Sash #" + sashId;
	}

}
