/*
 * Selection listener that opens the privacy policy web page with the system's default program for
 * web links.
 */
package t3.utils.gui.connection;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.program.Program;

/**
 * Handles opening the Privacy Policy in a web page
 */
class PrivacyPolicyListener extends SelectionAdapter {

    final AboutDialog2 owner;

    PrivacyPolicyListener(AboutDialog2 owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        Program.launch("http://vendor.example/privacy-policy");
    }
}
