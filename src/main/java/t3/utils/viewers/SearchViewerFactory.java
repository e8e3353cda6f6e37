package t3.utils.viewers;

import org.eclipse.swt.widgets.Composite;

/**
 * Makes search result lists.
 */
public final class SearchViewerFactory {

	private SearchViewerFactory() {
	}

	/**
	 * @param style          extra table style bits
	 * @param headerVisible  whether the column headers show
	 */
	public static SearchViewer create(Composite parent, int style, boolean headerVisible) {
		// The style is added to full-row selection and both scroll bars, which every result list
		// has.
		return new SearchViewer(parent, style, headerVisible);
	}
}
