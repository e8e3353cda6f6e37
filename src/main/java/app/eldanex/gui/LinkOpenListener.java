/*
 * Launches the DocLinks URL with the platform's default handler through SWT Program.launch each
 * time the widget is selected.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.program.Program;

import app.utils.DocLinks;

class LinkOpenListener extends SelectionAdapter
{
    final DocLinks docLinks;
    final ShellMenuBar parentPanel;

    LinkOpenListener(ShellMenuBar menuBar, DocLinks dl)
    {
        this.parentPanel = menuBar;
        this.docLinks = dl;
    }

    @Override
    public void widgetSelected(SelectionEvent e)
    {
        // The URL is read at click time, not when the listener is built.
        Program.launch(docLinks.getUrl());
    }
}
