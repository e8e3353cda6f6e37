/*
 * When the pure multiline JSON item changes, stores in AiSettingsChecker whether it is now
 * selected. While it is selected, it also switches the panel's format to JSON_PURE_MULTILINE.
 */
package app.utils.docsview;

import t3.eldanex.gui.json.JsonViewNotice;
import t3.utils.export.ExportJsonMode;
import t3.utils.settings.AiSettingsChecker;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class JsonFormatSelectionListener extends SelectionAdapter {
    final SelectionPanel panel;

    JsonFormatSelectionListener(SelectionPanel panel) {
        this.panel = panel;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        if (panel.pureMultilineItem.getSelection()) {
            AiSettingsChecker.getInstance().putBoolean(JsonViewNotice.PURE_JSON_FORMAT_SELECTED.key(), true);
            panel.setFormat(panel.pureMultilineItem, ExportJsonMode.JSON_PURE_MULTILINE);
        } else {
            AiSettingsChecker.getInstance().putBoolean(JsonViewNotice.PURE_JSON_FORMAT_SELECTED.key(), false);
        }
    }
}
