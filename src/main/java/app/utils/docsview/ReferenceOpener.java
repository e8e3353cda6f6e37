package app.utils.docsview;

import java.util.Objects;
import java.util.function.Function;

import app.utils.BlobMode;
import app.utils.connman.MongoServerConnection;
import app.utils.hex.MongoConverter;
import t3.utils.export.ExportJsonMode;
import t3.utils.json.ChildDialog;

/**
 * Opens the document a followed reference points at. The program's main window installs an opener
 * that shows it in a collection tab; without one the document is read and shown in a JSON viewer
 * over the panel.
 */
@FunctionalInterface
public interface ReferenceOpener {

	/**
	 * @param panel      the panel the reference was followed from
	 * @param connection the connection of the referenced collection
	 * @param id         the referenced document's _id
	 */
	void open(DocsPanel panel, MongoServerConnection connection, String database, String collection, Object id);

	/** Reads the document and shows it in a read-only JSON viewer. */
	ReferenceOpener VIEWER = (panel, connection, database, collection, id) -> panel
			.fetchDocument(connection, database, collection, id, (document, error) -> {
				// The status is cleared even when the panel has been disposed meanwhile.
				panel.clearStatus();
				if (panel.isDisposed()) {
					return;
				}
				// A null document stands for not found or failed; the error, which may be null,
				// goes to the dialog.
				if (document == null) {
					panel.showErrorDialog("Follow Reference", "Couldn't find the document with _id " + id + " in "
							+ database + "." + collection, error);
					return;
				}
				// The viewer renders the document on demand in the format it asks for, with
				// BlobMode.NONE.
				final ChildDialog viewer = new ChildDialog(panel.getShell(),
						(Function<ExportJsonMode, String>) format -> new MongoConverter().withFormat(format)
								.convert(document, BlobMode.NONE).text,
						() -> { });
				viewer.setTitle(database + "." + collection + " — Referenced Document");
				viewer.setDocument(document);
				viewer.open();
			});

	/**
	 * Interface fields are always final, so the changeable opener lives in this nested class.
	 */
	final class Holder {
		/**
		 * Volatile so an opener installed on one thread is seen on others; it starts as the
		 * viewer.
		 */
		private static volatile ReferenceOpener current = VIEWER;

		private Holder() {
		}
	}

	/** The opener in use. */
	static ReferenceOpener get() {
		return Holder.current;
	}

	/** Installs the opener the program uses (null restores the viewer). */
	static void install(ReferenceOpener opener) {
		// Null is never kept, so get never returns null.
		Holder.current = opener == null ? VIEWER : opener;
	}

	/** Whether the current opener is the built-in viewer. */
	static boolean isDefault() {
		// Lambdas keep Object's equals, so this holds only for the VIEWER instance itself.
		return Objects.equals(Holder.current, VIEWER);
	}
}
