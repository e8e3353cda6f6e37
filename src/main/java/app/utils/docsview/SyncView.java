package app.utils.docsview;

import t3.utils.document.DocumentAttribute;
import t3.utils.document.DocumentNode;
import t3.utils.sync.Side;

/**
 * A view of two compared collections that the synchronisation tasks complete on: it shows the
 * document pairs, drops those that were synchronised or removed, and takes over copied fields and
 * array elements.
 */
public interface SyncView extends DocumentsViewCallback {

	/** The pair (source and target document or _id) was synchronised into the given side. */
	void syncDocument(Object target, Side location, Object source);

	/** The document (or _id) was removed from the given side. */
	void removeDocument(Object document, Side side);

	/** The document (or _id) was created on the given side. */
	void createDocument(Object document, Side location);

	/** Readies the view for a copied field. */
	default void prepare() {
	}

	/** A field was copied into the document shown on the written side. */
	default void applyField(DocumentNode field) {
	}

	/** Selects the document (null clears the selection). */
	default void setAttribute(DocumentAttribute document) {
	}

	/** An array element was copied. */
	default void addNode(DocumentNode node) {
	}

	/**
	 * Delegates, so a view overriding only setAttribute also handles select.
	 */
	default void select(DocumentAttribute document) {
		setAttribute(document);
	}

	default void showError(String title, Throwable e) {
		// A null throwable gives a null message; otherwise its message goes with it for the
		// details.
		showErrorDialog(title, e == null ? null : e.getMessage(), e);
	}
}
