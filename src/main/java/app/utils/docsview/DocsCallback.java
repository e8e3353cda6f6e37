package app.utils.docsview;

import t3.utils.document.DocumentNode;

/**
 * The document commands of a documents tab, one per menu action on the shown documents. A tab
 * that only shows documents (statistics, properties) implements them all as doing nothing.
 */
public interface DocsCallback {

	void onSetToNull();

	void onCopyValue();

	void onCopyFieldPath();

	void onOpenInNewTab();

	void onInsertDocument();

	/** Hands over the callback that gets the commands of a nested view. */
	void setCallback(DocsCallback callback);

	/**
	 * This is the only command handed its target. The others take no arguments.
	 */
	void onEditField(DocumentNode node, String fieldPath);

	void onEditDocument();

	void onDeleteDocument();

	void onDuplicateDocument();

	void onPasteDocuments();

	void onImportDocuments();

	void onExportDocuments();

	void onAddField();

	void onRemoveField();

	void onRenameField();

	void onEditValue();

	/**
	 * One command serves both directions, chosen by the flag.
	 */
	void onCollapse(boolean collapse);

	void onHide(boolean hide);
}
