/*
 * Opens a support link with the platform's default program whenever the widget is selected. The
 * URL is built through SupportLinks from fixed category, action and target values.
 */
package t3.utils.gui.panels;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.program.Program;

import t3.utils.links.SupportLinks;

class ContactSupportListener extends SelectionAdapter {

    @SuppressWarnings("unused")
    final LinkOwner owner;
    
    ContactSupportListener(LinkOwner owner) {
        this.owner = owner;
    }
    
    @Override
    public void widgetSelected(SelectionEvent e) {
        // Program.launch hands the URL to the operating system and does not wait for the launched
        // program.
        Program.launch(SupportLinks.create()
                .category("connectivity-failure-dialog")
                .action("link")
                .target("contact-support")
                .toUrl()
        );
    }
}
