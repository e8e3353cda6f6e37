/*
 * Reveals the quick-start panel's browser once a page finishes loading, but only while a custom
 * theme is active. The listener holds the panel and, on completion, hands the visibility change to
 * the UI thread; the progress-change callback does nothing.
 */
package t3.utils.gui.connection;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.widgets.Display;
import org.pmw.tinylog.Logger;

import app.eldanex.gui.QuickStartPanel;
import t3.utils.gui.theming.ThemeSettings;
import t3.utils.swt.SwtUtils;

public class BrowserLoadListener implements ProgressListener {

    final QuickStartPanel browserHost;

    public BrowserLoadListener(QuickStartPanel browserHost) {
        this.browserHost = browserHost;
    }

    @Override public void changed(final ProgressEvent event) {
    }

    @Override public void completed(final ProgressEvent event) {
        if (!ThemeSettings.INSTANCE.isCustomTheme()) {
            return;
        }
        final Display display = Display.getDefault();
        if (display.isDisposed()) {
            Logger.error("Display is disposed. Cannot load page on browser.");
            return;
        }
        // Deferred with asyncExec so the widget is touched on the display thread. The browser is
        // read again there and checked for disposal, and any failure is logged rather than thrown.
        display.asyncExec(() -> {
            try {
                final Browser browser = browserHost.browser;
                if (SwtUtils.isNullOrDisposed(browser)) {
                    return;
                }
                if (StringUtils.isNotEmpty(browser.getText())) {
                    browserHost.browser.setVisible(true);
                }
            } catch (final Exception e) {
                Logger.error(e, "interaction with the browser component has failed.");
            }
        });
    }
}
