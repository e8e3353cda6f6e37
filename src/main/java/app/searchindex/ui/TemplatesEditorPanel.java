/*
 * Hosts the test-pipeline section: a collapsible body with a Templates toolbar button and a JSON
 * code editor, reporting back to its owner through the callbacks it was given. Each toggle of the
 * section reloads the editor from textSupplier, then runs onLoaded and then onChanged. Edits in
 * the editor run onChanged as well. The Templates button runs whatever Runnable setTemplatesAction
 * last stored, which does nothing until one is set.
 */
package app.searchindex.ui;

import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import t3.utils.editor.EditorLanguage;
import t3.utils.editor.widgets.CodeEditor;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.ToolBarFinder;

/// The collapsible test-pipeline section: a JSON editor plus a "Templates" toolbar button that runs the action
/// set with [#setTemplatesAction].
final class TemplatesEditorPanel {
    /**
     * Scales the editor's height: linesToPixels of getLineCount() times 4 sets both the height
     * hint and the minimum height.
     */
    private static final int EDITOR_LINES = 4;

    private final CollapsibleSection editorHost;
    private final Supplier textSupplier;
    private final Runnable onChanged;
    private final Runnable onLoaded;

    private CodeEditor editor;
    /**
     * Defaults to an empty Runnable, so pressing the button before setTemplatesAction does
     * nothing.
     */
    private Runnable templatesAction = () -> { };

    TemplatesEditorPanel(Composite parent, Supplier textSupplier, Runnable onChanged, Runnable onLoaded) {
        this.textSupplier = textSupplier;
        this.onChanged = onChanged;
        this.onLoaded = onLoaded;

        editorHost = new CollapsibleSection(parent, IndexTabSection.TEST_PIPELINE);
        editorHost.addToggleButton(false);
        editorHost.setToggleListener(this::loadFromSupplier);
        addTemplatesItem(editorHost.getBody());
        createEditor(editorHost.getBody());
    }

    boolean isExpanded() {
        return editorHost.isExpanded();
    }

    int computeHeight(int width) {
        return editorHost.computeSize(width, SWT.DEFAULT, true).y;
    }

    /**
     * Returns an empty string once the editor is null or disposed, so callers never get null text.
     */
    String getText() {
        return SwtUtils.isNullOrDisposed(editor) ? "" : editor.getText();
    }

    void setTemplatesAction(Runnable templatesAction) {
        this.templatesAction = templatesAction;
    }

    /**
     * Text set on a disposed or missing editor is silently dropped.
     */
    void setText(String text) {
        if (!SwtUtils.isNullOrDisposed(editor)) {
            editor.setText(text, false);
        }
    }

    private void addTemplatesItem(Composite body) {
        var toolBar = (ToolBar) ToolBarFinder.TOOL_BAR.find(body);
        toolBar.setLayoutData(GridDataBuilder.builder().grab(true, false).build());

        var templatesItem = new ToolItem(toolBar, SWT.PUSH);
        templatesItem.setImage(IconRegistry.getImage(IconKey.Script));
        templatesItem.setText("Templates");
        templatesItem.setToolTipText("Insert a pipeline from a template");
        templatesItem.addListener(SWT.Selection, event -> templatesAction.run());
    }

    private void loadFromSupplier() {
        // The supplier's value replaces any current editor text. onLoaded runs before onChanged,
        // so the owner sees the loaded state before it reacts to the change.
        editor.setText((String) textSupplier.get(), false);
        onLoaded.run();
        onChanged.run();
    }

    private void createEditor(Composite body) {
        editor = new CodeEditor(
                body, SWT.BORDER, EditorLanguage.JAVA_JSON, 1030);
        int height = SwtUtils.linesToPixels(editor.getLineCount() * EDITOR_LINES);
        editor.setLayoutData(GridDataBuilder.builder()
                .grab(true, true)
                .hint(SWT.DEFAULT, height)
                .minimum(SWT.DEFAULT, height)
                .build());
        // Every modification of the editor text notifies the owner through onChanged.
        editor.addModifyListener(event -> onChanged.run());
    }
}
