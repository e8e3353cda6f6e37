/*
 * Each time the widget it listens to is selected, asks the connection wizard to open the
 * sub-wizard given at construction, so one listener is bound to one sub-wizard.
 */
package t3.utils.export.wizard;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.gui.SubWizard;

class OpenWizardListener extends SelectionAdapter {

    final SubWizard subWizard;
    final ConnectionWizard wizard;

    OpenWizardListener(ConnectionWizard w, SubWizard sub) {
        wizard = w;
        subWizard = sub;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        wizard.openWizard(subWizard);
    }

}
