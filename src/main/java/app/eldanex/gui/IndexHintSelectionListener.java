/*
 * Keeps the owner's index-hint setting in step with its checkbox: each selection passes the
 * checkbox's current state to setUseIndexHint.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class IndexHintSelectionListener extends SelectionAdapter {
  final IndexHintComposite2 owner;

  IndexHintSelectionListener(IndexHintComposite2 owner) {
    this.owner = owner;
  }

  @Override
  public void widgetSelected(SelectionEvent event) {
    owner.setUseIndexHint(owner.useIndexHintCheckbox.getSelection());
  }
}
