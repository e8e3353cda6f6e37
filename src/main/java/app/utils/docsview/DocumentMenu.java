package app.utils.docsview;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.text.Region;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;

import t3.utils.document.DocumentNode;
import t3.utils.editor.EditorLanguage;
import t3.utils.editor.widgets.CodeEditor;

/**
 * The read-only text of the JSON view: the documents' JSON with a context menu, the start
 * offsets of the folded documents, and the regions of the ObjectId values mapped to their fields.
 */
class DocumentMenu extends CodeEditor implements t3.utils.gui.ActiveView {
    final JsonDocsView owner;
    private final Menu contextMenu;
    private final Set<Integer> foldedStarts = new HashSet<>();
    private final Map<Region, DocumentNode> regionDocuments = new HashMap<>();

    DocumentMenu(JsonDocsView view, Composite parent, int style, EditorLanguage mstyle, int flags) {
        super(parent, style, mstyle, flags);
        owner = view;
        setWritable(false);
        contextMenu = new Menu(getTextWidget());
        getTextWidget().setMenu(contextMenu);
    }

    /** The menu the view fills when it is shown. */
    Menu getContextMenu() {
        return contextMenu;
    }

    /** Replaces the text without telling the modify listeners. */
    void setContent(String text) {
        setText(text, false);
    }

    void setDocumentText(String text, boolean notify) {
        if (!text.equals(getText())) {
            setText(text, notify);
        }
    }

    /** The offsets of the documents shown folded (collapsed to their first line). */
    void setFoldedStarts(Set<Integer> starts) {
        foldedStarts.clear();
        foldedStarts.addAll(starts);
    }

    Set<Integer> getFoldedStarts() {
        return foldedStarts;
    }

    void setRegionDocuments(Map<Region, DocumentNode> regions) {
        regionDocuments.clear();
        regionDocuments.putAll(regions);
    }

    /** The ObjectId field whose value covers the offset, or null. */
    DocumentNode nodeAt(int offset) {
        for (Map.Entry<Region, DocumentNode> entry : regionDocuments.entrySet()) {
            Region region = entry.getKey();
            if (offset >= region.getOffset() && offset < region.getOffset() + region.getLength()) {
                return entry.getValue();
            }
        }
        return null;
    }

    /** Whether some text is selected. */
    boolean hasTextSelection() {
        return getTextWidget().getSelectionCount() > 0;
    }

    boolean hasSelection() {
        return hasTextSelection();
    }

    /** Copies the selected text (all text when nothing is selected) to the clipboard. */
    void copy() {
        String text = hasTextSelection() ? getTextWidget().getSelectionText() : getText();
        if (text == null || text.isEmpty()) {
            return;
        }
        Clipboard clipboard = new Clipboard(getDisplay());
        try {
            clipboard.setContents(new Object[] { text }, new Transfer[] { TextTransfer.getInstance() });
        } finally {
            clipboard.dispose();
        }
    }

    /** The JSON view is read-only: pasting goes to the documents, not the text. */
    void paste() {
        owner.host.pasteDocuments();
    }

    void selectAll() {
        getTextWidget().selectAll();
    }

    @Override
    public void prepare() {
    }

    @Override
    public boolean canShow() {
        return !isDisposed();
    }

    @Override
    public void setVisibleState(boolean visible) {
        setVisible(visible);
    }
}
