/*
 * JFace action that activates the application shell and then tells the window's panel manager to
 * activate that shell, passing true.
 */
package app.eldanex.gui;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Shell;

class ShellActivateAction extends Action {
   final ShellMenuBar owner;

   ShellActivateAction(ShellMenuBar owner) {
      this.owner = owner;
   }

   @Override
   public void run() {
      Shell shell = AppWindow.getShell();
      shell.setActive();
      this.owner.appWindow.getPanelManager().activate(shell, true);
   }
}
