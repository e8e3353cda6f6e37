/*
 * Passes table input to the owning view: a mouse press replays a step-into shortcut, key presses
 * go to the view's shortcut handling, and focus changes are forwarded.
 */
package utils.docsview.tableview;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseEvent;

import t3.utils.keys.KeyBindings;
import t3.utils.actions.MenuAction;
import t3.utils.table.InputListener;

class ShortcutKeyListener implements InputListener {

  final DocsTableView owner;

  ShortcutKeyListener(DocsTableView tableView) {
    this.owner = tableView;
  }

  @Override
  public void onMouseDown(MouseEvent event) {
    // Shift chooses the step-into-cell accelerator, otherwise step into column. The accelerator is
    // split into key bits and modifier bits for the shortcut table.
    int shortcut = KeyBindings.hasFlag(event.stateMask, SWT.SHIFT)
        ? MenuAction.MAIN_MENU_VIEW_STEP_INTO_CELL.getFirstAccelerator()
        : MenuAction.MAIN_MENU_VIEW_STEP_INTO_COLUMN.getFirstAccelerator();
    owner.shortcutTable.handle(shortcut & SWT.KEY_MASK, shortcut & SWT.MODIFIER_MASK);
  }

  @Override
  public void keyPressed(KeyEvent event) {
    if (event.doit) {
      // Setting doit to false when the view handled the key stops SWT from processing it further.
      // An event that is already cancelled is left alone.
      event.doit = !owner.handleShortcut(event.keyCode, event.stateMask);
    }
  }

  @Override
  public void onFocusChanged() {
    owner.handleFocusChange();
  }
}
