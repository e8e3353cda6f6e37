/*
 * Wraps a CodeEditor inside a CollapsibleSection, and the editor starts read-only. If the section
 * has an action area, a button row with a copy-to-clipboard button is created, and addButton
 * inserts further buttons before it. The editor accessors check for disposal and fall back to ""
 * for the text and 1 for the caret line and column. The outer margin is 16 only for sections that
 * have a header.
 */
package app.searchindex.ui;

import static t3.utils.swt.GridDataBuilder.gridData;
import static t3.utils.swt.GridLayoutBuilder.gridLayout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

import app.utils.ClipboardUtil;
import t3.utils.editor.EditorLanguage;
import t3.utils.editor.widgets.CodeEditor;
import t3.utils.swt.SwtUtils;

/** Shared JSON index editor: a {@link CodeEditor} plus optional action row. */
final class JsonEditorPanel extends Composite {

    private static final String COPY_LABEL = "Copy JSON";
    private static final int BUTTON_SPACING = 6;

    private final CodeEditor jsonText;
    private final Composite buttonRow;
    private Button copyButton;

    /**
     * Uses the INDEX_JSON section and the default copy label.
     */
    JsonEditorPanel(final Composite parent) {
        this(parent, IndexTabSection.INDEX_JSON);
    }

    JsonEditorPanel(final Composite parent, final IndexTabSection section) {
        this(parent, section, COPY_LABEL);
    }

    JsonEditorPanel(final Composite parent, final IndexTabSection section, final String copyButtonLabel) {
        super(parent, SWT.NONE);
        // Sections without a header get no outer margin; the others get 16 on three edges and 0 on
        // the remaining one.
        int outerMargin = section.hasHeader() ? 16 : 0;
        setLayout(gridLayout().edgeMargins(0, outerMargin, outerMargin, outerMargin).buildLayout());

        CollapsibleSection collapsible = new CollapsibleSection(this, section);
        collapsible.setLayoutData(gridData().grab(true, true).buildData());

        jsonText = new CodeEditor(collapsible.getBody(), SWT.NONE, EditorLanguage.JAVA_JSON, 1028);
        jsonText.setLayoutData(gridData().grab(true, true).buildData());
        jsonText.setWritable(false);

        // buttonRow and copyButton stay null when the section has no action area, and addButton
        // then does nothing.
        buttonRow = collapsible.getActionArea() == null
                ? null
                : new Composite(collapsible.getActionArea(), SWT.NONE);
        if (buttonRow != null) {
            buttonRow.setLayout(gridLayout().spacing(BUTTON_SPACING, 0).buildLayout());
            copyButton = createButton(copyButtonLabel, this::copyJson);
        }
    }

    void setText(final String text) {
        if (!SwtUtils.isDisposed(jsonText)) {
            jsonText.setText(text);
        }
    }

    String getText() {
        return SwtUtils.isDisposed(jsonText) ? "" : jsonText.getText();
    }

    void setEditable(final boolean editable) {
        if (!SwtUtils.isDisposed(jsonText)) {
            jsonText.setWritable(editable);
        }
    }

    void addModifyListener(final Runnable onChange) {
        if (!SwtUtils.isDisposed(jsonText)) {
            jsonText.addTextModifyListener((ModifyListener) event -> onChange.run());
        }
    }

    /**
     * Each new button moves directly before the copy button, so adding A then B gives A, B, Copy.
     */
    void addButton(final String text, final Runnable action) {
        if (buttonRow == null) {
            return;
        }
        createButton(text, action).moveAbove(copyButton);
    }

    private void copyJson() {
        ClipboardUtil.copyText(getText());
    }

    void addCaretListener(final Runnable onPositionChanged) {
        if (!SwtUtils.isDisposed(jsonText)) {
            jsonText.addCaretMoveListener(onPositionChanged);
        }
    }

    /**
     * Returns 1 once the editor is disposed, matching the fallback in getColumn.
     */
    int getLine() {
        return SwtUtils.isDisposed(jsonText) ? 1 : jsonText.getCaretLine();
    }

    int getColumn() {
        return SwtUtils.isDisposed(jsonText) ? 1 : jsonText.getCaretColumn();
    }

    void formatJson() {
        if (!SwtUtils.isDisposed(jsonText)) {
            jsonText.formatContent();
        }
    }

    /**
     * numColumns is reset to the child count so all buttons stay on one line; creating the third
     * button sets it to 3.
     */
    private Button createButton(final String text, final Runnable action) {
        Button button = new Button(buttonRow, SWT.PUSH);
        button.setText(text);
        button.addListener(SWT.Selection, event -> action.run());
        ((GridLayout) buttonRow.getLayout()).numColumns = buttonRow.getChildren().length;
        return button;
    }
}
