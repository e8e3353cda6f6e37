/*
 * Keeps three size menu items exclusive: a selection checks only the clicked item, unchecks the
 * other two and applies the matching display mode to the owner panel.
 */
package app.utils.docsview;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.gui.ActionMenuItem;

class ViewSelectionListener extends SelectionAdapter {

  final ActionMenuItem target;
  final ValueDisplayMode kind;
  final SelectionPanel owner;

  ViewSelectionListener(SelectionPanel owner, ActionMenuItem target, ValueDisplayMode kind) {
    this.owner = owner;
    this.target = target;
    this.kind = kind;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    // If target is none of the three items, all three end up unchecked, while setSizeMode still
    // receives kind.
    owner.noAutoSizeItem.setSelection(target == owner.noAutoSizeItem);
    owner.compactSizeItem.setSelection(target == owner.compactSizeItem);
    owner.fullSizeItem.setSelection(target == owner.fullSizeItem);
    owner.setSizeMode(kind);
  }

}
