package app.utils.docsview;

import java.util.function.Function;

import org.eclipse.jface.viewers.TreeViewer;

import t3.utils.document.DocumentAttribute;
import t3.utils.document.DocumentElement;
import t3.utils.document.DocumentNode;
import t3.utils.document.FieldType;
import t3.utils.document.MessageNode;
import t3.history.model.HistoryEntry;

/**
 * Commands for a documents view. The default methods do nothing, so an implementation supports
 * only the operations it overrides.
 */
public interface CommandHandler
extends ReadOnlyStatus {
    default public void onNodeExpanded(DocumentAttribute attribute, TreeViewer viewer) {
    }

    default public void onNodeExpanded(MessageNode message, TreeViewer viewer) {
    }

    default public void onNodeExpanded(DocumentElement element, TreeViewer viewer) {
    }

    default public void onNodeCollapsed(DocumentAttribute attribute, TreeViewer viewer) {
    }

    default public void onNodeCollapsed(MessageNode message, TreeViewer viewer) {
    }

    default public void onNodeCollapsed(DocumentElement element, TreeViewer viewer) {
    }

    default public void enableTreeView() {
    }

    default public void enableTableView() {
    }

    default public void enableJsonView() {
    }

    default public void refresh() {
    }

    /** Reads the selected document again. */
    default public void refreshDocument() {
    }

    default public void insertDocument() {
    }

    /** Edits the selected document as JSON. */
    default public void editDocument() {
    }

    /** Shows the selected document as JSON. */
    default public void viewDocument() {
    }

    default public void deleteDocument() {
    }

    /** Deletes the selected fields, elements and documents. */
    default public void deleteSelectedItems() {
    }

    default public void removeMultipleDocuments() {
    }

    default public void editValue() {
    }

    /** Adds a value where the selected table cell has none. */
    default public void addNewValue() {
    }

    default public void addField() {
    }

    default public void addElement() {
    }

    default public void addColumn() {
    }

    default public void removeField() {
    }

    default public void renameField() {
    }

    default public void followReference() {
    }

    default public void openUpdateDialog(boolean searchQuery) {
    }

    default public void openRemoveDialog(boolean searchQuery) {
    }

    default public void copy(ClipboardField field) {
    }

    default public void copyDocument() {
    }

    default public void pasteDocuments() {
    }

    default public void pasteJson() {
    }

    default public void toggleSearch(boolean showReplace) {
    }

    /**
     * Opens the JSON editor with the text range the function gives for the editor's input.
     */
    default public void openJsonEditorWith(Function range) {
    }

    /**
     * Sets the value of a field, edited in place.
     */
    default public void editValue(DocumentNode item, FieldType type, Object value, HistoryEntry entry) {
    }

    default public void addDocumentEntry(ValueEdit edit) {
    }

    default public void addDocumentEntry(ValueEdit edit, HistoryEntry entry) {
    }

    default public void renameField(DocumentNode item, String name) {
    }

    /**
     * Brings the toolbar in line with the shown page and view.
     */
    default public void updateToolbarState() {
    }

    /**
     * Shows the selection of the active view.
     */
    default public void updateSelectionInfo() {
    }

    /**
     * By default a view saves nothing it showed.
     */
    default public void onDocumentSaved(DocumentNode node) {
    }

    /**
     * Whether a drag of documents out of the view holds the view's lock.
     */
    default public boolean isLocked() {
        return false;
    }

    default public void toggleLock() {
    }

	/** Selects everything the current view shows. */
	default void selectAll() {
	}

	/** Shows the view's context menu, filled for the current selection. */
	default void showContextMenu(org.eclipse.swt.widgets.Menu menu) {
		if (menu != null && !menu.isDisposed()) {
			menu.setVisible(true);
		}
	}
}
