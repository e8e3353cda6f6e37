/*
 * Opens an add-field dialog for the toolbar panel once access to the reschema feature is
 * confirmed, and on OK passes the entered field name and type to the panel and updates its view.
 */
package t3.eldanex.gui.model2;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.eldanex.gui.model2.dialog.model.AddFieldModel;
import app.utils.Feature;
import app.utils.PermissionChecker;
import t3.utils.gui.dialog.ModelDialog;

class AddFieldListener extends SelectionAdapter {
   final ToolbarPanel fieldsPage;

   AddFieldListener(ToolbarPanel fieldsPage) {
      this.fieldsPage = fieldsPage;
   }

   @Override
   public void widgetSelected(SelectionEvent e) {
      // A failed check returns before any model or dialog is created.
      if (!PermissionChecker.checkFeatureAccess(fieldsPage.getShell(), Feature.RESCHEMA)) {
         return;
      }
      final AddFieldModel model = new AddFieldModel();
      ModelDialog dialog =
              new ModelDialog(fieldsPage.getShell(), model);
      int result = dialog.open();
      // Any other result, such as cancel, leaves the panel unchanged.
      if (result == Window.OK) {
         fieldsPage.addField(model.getFieldName(), model.getFieldType());
         fieldsPage.updateView();
      }
   }
}
