package t3.utils.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * A tab folder whose pages are added as (title, control) pairs; the controls must be created with
 * the panel as their parent.
 */
public class TabbedPanel extends CTabFolder {

	public TabbedPanel(Composite parent, boolean border) {
		super(parent, SWT.TOP | (border ? SWT.BORDER : SWT.NONE));
	}

	public CTabItem addTab(String title, Control content) {
		CTabItem item = new CTabItem(this, SWT.NONE);
		item.setText(title);
		item.setControl(content);
		// Only the first tab added is selected automatically; later tabs leave the current
		// selection as it is, even if the content is disposed later.
		if (getSelectionIndex() < 0) {
			setSelection(item);
		}
		return item;
	}
}
