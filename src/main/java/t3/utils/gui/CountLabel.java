/*
 * A composite holding one SWT Link that starts as a count-request link and, once setCount is
 * called, shows the formatted total followed by a Refresh link; clear puts the request link back.
 */
package t3.utils.gui;

import java.text.NumberFormat;
import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Link;

/**
 * Shows the number of documents, or a link that asks for the count.
 */
public class CountLabel extends Composite {

	private static final String COUNT_LINK = "<a>Count Documents</a>";

	private final Link link;

	public CountLabel(Composite parent, int style, SelectionListener onCount) {
		super(parent, style);
		setLayout(new FillLayout());
		link = new Link(this, SWT.NONE);
		link.setText(COUNT_LINK);
		// The one listener serves both the initial count link and the later Refresh link, since
		// both are anchors in the same Link.
		link.addSelectionListener(onCount);
	}

	public void setCount(long count) {
		// US digit grouping, e.g. 1234 gives "1,234 documents"; only a count of exactly 1 uses the
		// singular.
		link.setText(NumberFormat.getNumberInstance(Locale.US).format(count) + (count == 1 ? " document" : " documents")
				+ "  <a>Refresh</a>");
	}

	/**
	 * Back to the count link.
	 */
	public void clear() {
		link.setText(COUNT_LINK);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		link.setEnabled(enabled);
	}
}
