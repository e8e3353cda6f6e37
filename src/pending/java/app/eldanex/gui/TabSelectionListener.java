package app.eldanex.gui;

import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.eldanex.gui.querycode.QueryCodeSettings;
import t3.eldanex.gui.querycode.QueryCodeSource;
import t3.utils.logging.TelemetryReporter;

/**
 * Loads the lazy tab when it is first selected and reports the opening of the query code tab.
 *
 */
class TabSelectionListener extends SelectionAdapter {
  final CTabFolder tabFolder;
  final RefreshableTab owner;

  TabSelectionListener(RefreshableTab owner, CTabFolder tabFolder) {
    this.owner = owner;
    this.tabFolder = tabFolder;
  }

  public void widgetSelected(SelectionEvent e) {
    // The lazy tab is built only once, when its control is first selected.
    if (this.tabFolder.getSelection() != null
        && this.tabFolder.getSelection().getControl() == owner.lazyTabControl) {
      if (!owner.lazyTabLoaded) {
        owner.loadLazyTab();
      }
    }

    // When the query code tab is selected, log the selected tab name using telemetry.
    if (tabFolder.getSelection() != null
        && tabFolder.getSelection().getControl() == owner.queryCodeControl) {
      TelemetryReporter.INSTANCE.logOpenedQueryCodeTab(
          QueryCodeSource.COLLECTION_TAB.getTabName(),
          QueryCodeSettings.getSelectedLanguage());
    }

  }
}
