package app.utils.docsview;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.export.ExportFormat;
import t3.utils.gui.ActionMenuItem;

class ExportSelectionListener extends SelectionAdapter {

  final ActionMenuItem target;
  final ExportFormat exporter;
  final SelectionPanel owner;

  ExportSelectionListener(SelectionPanel owner, ActionMenuItem target,
      ExportFormat exporter) {
    this.owner = owner;
    this.target = target;
    this.exporter = exporter;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    // Deselection events also arrive here; only a selected item changes the export choice.
    if (target.getSelection()) {
      owner.selectExport(target, exporter);
    }
  }
}
