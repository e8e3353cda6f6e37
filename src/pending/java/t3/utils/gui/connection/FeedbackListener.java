/*
 * On selection, opens a fixed feedback web address through Program.launch, which hands it to the
 * platform's default handler for that address.
 */
package t3.utils.gui.connection;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.program.Program;

class FeedbackListener extends SelectionAdapter {
    final AboutDialog2 dialog;

    FeedbackListener(AboutDialog2 dialog) {
        this.dialog = dialog;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        Program.launch("https://vendor.example/feedback/");
    }
}
