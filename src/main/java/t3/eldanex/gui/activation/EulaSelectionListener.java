/*
 * Each time the agree radio's selection changes, copies that selection into the wizard page's
 * completion flag.
 */
package t3.eldanex.gui.activation;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class EulaSelectionListener extends SelectionAdapter {
    final EulaPage eulaPage;

    EulaSelectionListener(EulaPage eulaPage) {
        this.eulaPage = eulaPage;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        eulaPage.setPageComplete(eulaPage.agreeButton.getSelection());
    }
}
