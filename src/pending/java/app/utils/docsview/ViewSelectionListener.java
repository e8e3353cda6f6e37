package app.utils.docsview;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.gui.ActionMenuItem;

/**
 * Makes the three choices act as one radio group: only the selected item stays checked, then the
 * kind is applied.
 */
class ViewSelectionListener extends SelectionAdapter {

  final ActionMenuItem target;
  final SelectionKind kind;
  final SelectionPanel owner;

  ViewSelectionListener(SelectionPanel owner, ActionMenuItem target, SelectionKind kind) {
    this.owner = owner;
    this.target = target;
    this.kind = kind;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    owner.firstChoice.setSelection(target == owner.firstChoice);
    owner.secondChoice.setSelection(target == owner.secondChoice);
    owner.thirdChoice.setSelection(target == owner.thirdChoice);
    owner.selectKind(kind);
  }

}
