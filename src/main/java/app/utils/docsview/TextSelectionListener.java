/*
 * On each selection event, asks the command handler to update its selection info; the stored
 * JsonDocsView is not read here.
 */
package app.utils.docsview;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class TextSelectionListener extends SelectionAdapter {
    final CommandHandler menuHandler;
    final JsonDocsView docsView;

    TextSelectionListener(JsonDocsView docsView, CommandHandler menuHandler) {
        this.docsView = docsView;
        this.menuHandler = menuHandler;
    }

    @Override
    public void widgetSelected(final SelectionEvent e) {
        menuHandler.updateSelectionInfo();
    }
}
