/*
 * Sets the handler's CSV leading and trailing padding flags from the padding combo's text, then
 * updates options and page state.
 */
package t3.utils.export.wizard;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class PaddingSelectionListener extends SelectionAdapter {

    final HandlerEntry handler;

    PaddingSelectionListener(HandlerEntry g) {
        handler = g;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {

        String name = handler.paddingCombo.getText();

        // "None" clears both flags, and "Trailing" and "Leading" each set only their own flag. Any
        // other text falls to the default and sets both flags.
        switch (name) {
            case "None":
                handler.csvOptions.leadingPadding = false;
                handler.csvOptions.trailingPadding = false;
                break;
            case "Trailing":
                handler.csvOptions.leadingPadding = false;
                handler.csvOptions.trailingPadding = true;
                break;
            case "Leading":
                handler.csvOptions.leadingPadding = true;
                handler.csvOptions.trailingPadding = false;
                break;
            default:
                handler.csvOptions.leadingPadding = true;
                handler.csvOptions.trailingPadding = true;
                break;
        }

        handler.updateOptions();

        handler.updatePageState();

    }

}
