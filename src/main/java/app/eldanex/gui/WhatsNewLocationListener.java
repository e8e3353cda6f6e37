/*
 * Steers navigation in the What's new page browser. It cancels every navigation except to
 * about:blank, closes the page's tab on its close link, and lets video links load inside the
 * browser. Any other http or https link is opened with the system's program for it.
 */
package app.eldanex.gui;

import org.eclipse.swt.browser.LocationAdapter;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.program.Program;
import org.pmw.tinylog.Logger;

class WhatsNewLocationListener extends LocationAdapter {

  final QuickStartPanel whatsNewPage;

  WhatsNewLocationListener(final QuickStartPanel page) {
    super();
    this.whatsNewPage = page;
  }

  @Override
  public void changing(final LocationEvent event) {
    // Cancelling first means only the video branch below can let a web navigation go ahead.
    if (!event.location.equals("about:blank")) {
      event.doit = false;
    }
    if (event.location.equals("three://tutorial/close")) {
      this.whatsNewPage.getTabItem().tryClose(true);
    }

    Logger.debug("Browser: location listener: {0}", event);
    if (!event.location.startsWith("http://") && !event.location.startsWith("https://")) {
      return;
    }
    if (event.location.contains("youtube") || event.location.contains("vendor.example/videos/")) {
      event.doit = true;
    } else {
      try {
        Program.launch(event.location);
      } catch (final Exception e) {
        Logger.error(e, "Failed to open a link from the What's new page.");
      }
    }
  }
}
