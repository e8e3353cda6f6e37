/*
 * Composite that stacks a hint label, an editable JsonEditorPanel and a three-column status row
 * (status, caret position and a fixed "JSON" label). Edits are coalesced: a modify event schedules
 * one asynchronous call to the change listener, and further edits before that call runs are
 * ignored, so a burst of typing produces one notification. The caller validates the text and
 * passes an Either back to showValidation. A Right result shows a green tick with "Valid JSON"; a
 * Left result shows its message as an error.
 */
package app.searchindex.ui;

import static t3.utils.swt.GridDataBuilder.gridData;
import static t3.utils.swt.GridLayoutBuilder.gridLayout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.common.oidc.Either;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.swt.SwtUtils;

/** JSON index editor tab. Debounces edits and reports validation errors. */
final class IndexJsonEditor extends Composite {

    private static final String JSON_HINT = "Edit the index definition directly in JSON";
    private static final String VALID_JSON_TEXT = "Valid JSON";
    private static final String JSON_LABEL = "JSON";
    private static final int MARGIN = 16;
    private static final int STATUS_WIDTH = 100;

    private final JsonEditorPanel jsonEditor;
    private final CLabel statusLabel;
    private final Label positionLabel;

    /**
     * No-op default, so modify events that arrive before setChangeListener do nothing.
     */
    private Runnable onChange = () -> {
    };
    /**
     * True from the moment a notification is scheduled until it runs.
     */
    private boolean notifying;

    IndexJsonEditor(final Composite parent) {
        super(parent, SWT.NONE);
        setLayout(gridLayout().margins(MARGIN, MARGIN).spacing(0, 8).buildLayout());

        addHintLabel();
        jsonEditor = new JsonEditorPanel(this, IndexTabSection.JSON_EDITOR);
        jsonEditor.setLayoutData(gridData().grab(true, true).buildData());
        jsonEditor.setEditable(true);

        Composite statusRow = createStatusRow();
        statusLabel = new CLabel(statusRow, SWT.NONE);
        statusLabel.setLayoutData(gridData().grab(true, false).align(SWT.FILL, SWT.CENTER).buildData());
        positionLabel = createPositionLabel(statusRow, STATUS_WIDTH, SWT.END);
        // Third status column; its -1 width hint equals SWT.DEFAULT, so it sizes to the "JSON"
        // text.
        createPositionLabel(statusRow, -1, SWT.END).setText(JSON_LABEL);

        jsonEditor.addCaretListener(this::updatePosition);
        jsonEditor.addModifyListener(this::notifyChangedLater);
        // Fills the position label once, before any caret movement.
        updatePosition();
    }

    void setText(final String text) {
        jsonEditor.setText(text);
    }

    String getText() {
        return jsonEditor.getText();
    }

    void setChangeListener(final Runnable onChange) {
        this.onChange = onChange;
    }

    /**
     * The Left value is cast to String, so callers must put the error message there.
     */
    void showValidation(final Either result) {
        if (result.isRight()) {
            showStatus(IconKey.TickGreen, VALID_JSON_TEXT, StatusTone.OK.getColor());
        } else {
            showError((String) result.getLeft());
        }
    }

    private void showError(final String message) {
        showStatus(IconKey.Error, message, SearchIndexColors.errorColor());
    }

    void formatJson() {
        jsonEditor.formatJson();
    }

    private void addHintLabel() {
        Label hint = new Label(this, SWT.NONE);
        hint.setText(JSON_HINT);
        hint.setForeground(SearchIndexColors.secondaryTextColor());
        hint.setLayoutData(gridData().grab(true, false).buildData());
    }

    private Composite createStatusRow() {
        Composite row = new Composite(this, SWT.NONE);
        row.setLayout(gridLayout().columns(3).spacing(16, 0).buildLayout());
        row.setLayoutData(gridData().grab(true, false).buildData());
        return row;
    }

    private static Label createPositionLabel(final Composite parent, final int width, final int align) {
        Label label = new Label(parent, SWT.NONE);
        label.setForeground(SearchIndexColors.secondaryTextColor());
        label.setLayoutData(gridData().hint(width, SWT.DEFAULT).align(align, SWT.CENTER).buildData());
        return label;
    }

    private void showStatus(final IconKey icon, final String message, final Color color) {
        if (SwtUtils.isDisposed(statusLabel)) {
            return;
        }
        statusLabel.setImage(IconRegistry.getImage(icon));
        // The ampersand is doubled because a label treats "&" as a mnemonic marker; the tooltip
        // keeps the raw message.
        statusLabel.setText(message.replace("&", "&&"));
        statusLabel.setToolTipText(message);
        statusLabel.setForeground(color);
    }

    private void updatePosition() {
        if (!SwtUtils.isDisposed(positionLabel)) {
            positionLabel.setText("Ln " + jsonEditor.getLine() + ", Col " + jsonEditor.getColumn());
        }
    }

    /**
     * The flag is reset before onChange runs, so edits made during or after the callback schedule
     * a fresh notification.
     */
    private void notifyChangedLater() {
        if (notifying) {
            return;
        }
        notifying = true;
        SwtUtils.asyncExec(this, () -> {
            notifying = false;
            onChange.run();
        });
    }
}
