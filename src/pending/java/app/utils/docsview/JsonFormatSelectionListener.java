package app.utils.docsview;

import static t3.eldanex.gui.prefs.PreferenceKey.PURE_JSON_FORMAT_SELECTED;
import static t3.utils.export.ExportFormat.JSON_PURE_MULTILINE;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Stores the preference and selects pure multiline JSON when checked; when unchecked only removes
 * the preference.
 */
class JsonFormatSelectionListener extends SelectionAdapter {
    final SelectionPanel panel;

    JsonFormatSelectionListener(SelectionPanel panel) {
        this.panel = panel;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        if (panel.pureJsonButton.getSelection()) {
            panel.preferences.set(PURE_JSON_FORMAT_SELECTED, EditorView.ENABLED_VALUE);
            panel.selectFormat(panel.pureJsonButton, JSON_PURE_MULTILINE);
        } else {
            panel.preferences.remove(PURE_JSON_FORMAT_SELECTED);
        }
    }
}
