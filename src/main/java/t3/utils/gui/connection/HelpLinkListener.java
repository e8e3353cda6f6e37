package t3.utils.gui.connection;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.program.Program;

import app.utils.DocLinks;

/**
 * Selection adapter for opening the help link in a browser
 */
class HelpLinkListener extends SelectionAdapter {

    final AboutDialog owner;

    HelpLinkListener(AboutDialog owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // Opens the help URL with the system's default handler. The owner is not consulted.
        Program.launch(DocLinks.HELP.getUrl());
    }
}
