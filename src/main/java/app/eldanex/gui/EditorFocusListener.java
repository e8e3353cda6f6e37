/*
 * Forwards each focus-gained event on the widget it watches to the editor's runOverallFocus,
 * ignoring the event details.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;

class EditorFocusListener extends FocusAdapter {
    final CollationOptionsComposite editor;

    EditorFocusListener(CollationOptionsComposite slot) {
        this.editor = slot;
    }

    @Override
    public void focusGained(FocusEvent event) {
        editor.runOverallFocus();
    }
}
