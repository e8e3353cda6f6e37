/*
 * Applies the delimiter chosen in a handler's combo to its CSV options, then drops the cached
 * preview, updates page state and refreshes, in that order.
 */
package t3.utils.export.wizard;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.export.formatoptions.DelimiterOption;

class DelimiterSelectionListener extends SelectionAdapter {

    final HandlerEntry handler;

    DelimiterSelectionListener(HandlerEntry g) {
        handler = g;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // Named entries map to a fixed delimiter and disable the custom text field. A label that
        // matches no case leaves the delimiter unchanged but still disables the field.
        String name = handler.delimiterCombo.getText();

        if (!(name.equals("Other"))) {
            switch (name) {
                case "Comma (,)":
                    handler.csvOptions.delimiter = DelimiterOption.COMMA.getDelimiter();
                    break;
                case "Semicolon (;)":
                    handler.csvOptions.delimiter = DelimiterOption.SEMICOLON.getDelimiter();
                    break;
                case "Tab (\\t)":
                    handler.csvOptions.delimiter = DelimiterOption.TAB.getDelimiter();
                    break;
                case "Space ( )":
                    handler.csvOptions.delimiter = DelimiterOption.SPACE.getDelimiter();
                    break;
                case "Dot (.)":
                    handler.csvOptions.delimiter = DelimiterOption.DOT.getDelimiter();
                    break;
                case "Ampersand (&)":
                    handler.csvOptions.delimiter = DelimiterOption.AMPERSAND.getDelimiter();
                    break;
                case "Dash (-)":
                    handler.csvOptions.delimiter = DelimiterOption.DASH.getDelimiter();
                    break;
                case "Slash (/))":
                    handler.csvOptions.delimiter = DelimiterOption.SLASH.getDelimiter();
                    break;
            }

            handler.customDelimiterText.setEnabled(false);
        }
        else {
            // For "Other" the custom field is enabled and focused, and only its first character
            // becomes the delimiter: typing "||" sets '|'. An empty field leaves the previous
            // delimiter in place.
            handler.customDelimiterText.setEnabled(true);
            handler.customDelimiterText.setFocus();

            if (!handler.customDelimiterText.getText().isEmpty()) {
                handler.csvOptions.delimiter = handler.customDelimiterText.getText().charAt(0);
            }
        }

        // Every selection, even one that leaves the delimiter unchanged, discards the cached
        // preview before the state update and refresh.
        handler.csvOptions.cachedPreview = null;

        handler.updatePageState();

        handler.refresh();
    }

}
