package app.utils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Composite;

/**
 * Creates the embedded web browser of panels that show web pages.
 */
public final class BrowserFactory {

	private BrowserFactory() {
	}

	/**
	 * @throws org.eclipse.swt.SWTError when the platform has no browser to embed
	 */
	public static Browser create(Composite parent) {
		// SWT.NONE takes the platform's default browser engine rather than asking for a particular
		// one.
		return new Browser(parent, SWT.NONE);
	}
}
