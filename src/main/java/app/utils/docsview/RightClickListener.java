/*
 * On every mouse press, asks the handler to update its selection info. A right-button press, which
 * SWT reports as button 3, then opens the editor's context menu at the click point, but only when
 * no text is selected.
 */
package app.utils.docsview;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;

class RightClickListener extends MouseAdapter {

    final CommandHandler handler;
    final JsonDocsView editor;

    RightClickListener(JsonDocsView editor, CommandHandler handler) {
        this.editor = editor;
        this.handler = handler;
    }

    public void mouseDown(MouseEvent e) {
        // This runs before the button check, so a press with any button updates the selection
        // info.
        handler.updateSelectionInfo();
        if (e.button == 3) {
            final Point range = editor.textView.getTextWidget().getSelectionRange();
            // the selection range's length; zero means nothing is selected in the editor.
            final int difference = range.y;
            if (difference == 0) {
                editor.showContextMenu(e.x, e.y, false);
            }
        }
    }
}
