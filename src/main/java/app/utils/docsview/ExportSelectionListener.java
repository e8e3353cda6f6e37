/*
 * Sets the owner panel's export format to the given mode when its menu item is selected.
 */
package app.utils.docsview;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.export.ExportJsonMode;
import t3.utils.gui.ActionMenuItem;

class ExportSelectionListener extends SelectionAdapter {

  final ActionMenuItem target;
  final ExportJsonMode exporter;
  final SelectionPanel owner;

  ExportSelectionListener(SelectionPanel owner, ActionMenuItem target,
      ExportJsonMode exporter) {
    this.owner = owner;
    this.target = target;
    this.exporter = exporter;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    // Events after which the item ends up unselected change nothing, so only the newly chosen
    // format is applied.
    if (target.getSelection()) {
      owner.setFormat(target, exporter);
    }
  }
}
