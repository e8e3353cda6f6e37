package app.utils.docsview;

import java.util.function.Function;

import org.eclipse.jface.viewers.TreeViewer;

import t3.core.docs.DisplayContext;
import t3.utils.document.DocumentAttribute;
import t3.utils.document.DocumentElement;
import t3.utils.document.DocumentNode;
import t3.utils.document.FieldType;
import t3.utils.document.MessageNode;

/**
 * Commands for a documents view. The default methods do nothing, so an implementation supports
 * only the operations it overrides.
 */
public interface CommandHandler
extends ReadOnlyStatus {
    public DisplayContext getDisplayContext();

    public void expandNode(DocumentAttribute attribute, TreeViewer viewer);

    public void expandNode(MessageNode message, TreeViewer viewer);

    public void expandNode(DocumentElement element, TreeViewer viewer);

    public void collapseNode(DocumentAttribute attribute, TreeViewer viewer);

    public void collapseNode(MessageNode message, TreeViewer viewer);

    public void collapseNode(DocumentElement element, TreeViewer viewer);

    public void apply(CommandSource source);

    /**
     * Each of these defaults does nothing unless it is overridden.
     */
    default public void apply(CommandSource source, DisplayContext context) {
    }

    default public void setFieldValue(DocumentNode item, FieldType type, Object value, DisplayContext context) {
    }

    public void renameField(DocumentNode item, String name);

    public void refresh();

    public void insertDocument();

    default public void insertDocuments() {
    }

    public void editDocument();

    public void deleteDocument();

    public void duplicateDocument();

    public void copyDocument();

    public void pasteDocument();

    public void copyDocuments();

    public void copyToClipboard(ClipboardField field);

    public void expandAll();

    public void collapseAll();

    public void deleteField();

    default public void setShowTypes(boolean show) {
    }

    default public void setShowEmpty(boolean show) {
    }

    default public void setDisabled(boolean disable) {
    }

    public void selectAll();

    public void copyJson();

    /**
     * By default the transform is ignored and plain copyJson() runs.
     */
    default public void copyJson(Function transform) {
        this.copyJson();
    }

    public void exportDocuments();

    public void viewDocument();

    public void refreshCount();

    default public void onShow() {
    }

    default public void onHide() {
    }

    /**
     * The no-argument checks pass notify=true, so the implementation is allowed to tell the user
     * why an action is refused.
     */
    default public boolean canEdit() {
        return this.canEdit(true);
    }

    public boolean canEdit(boolean notify);

    default public boolean canInsert() {
        return this.canInsert(true);
    }

    public boolean canInsert(boolean notify);

    default public boolean canDelete() {
        return this.canDelete(true);
    }

    public boolean canDelete(boolean notify);

    public boolean hasSelection();

    /**
     * By default a view is neither paged nor filtered.
     */
    default public boolean isPaged() {
        return false;
    }

    default public boolean isFiltered() {
        return false;
    }

    default public void resetView() {
    }
}
