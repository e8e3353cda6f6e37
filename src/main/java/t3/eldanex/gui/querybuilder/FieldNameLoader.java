package t3.eldanex.gui.querybuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.eclipse.swt.widgets.Display;

import app.utils.connman.MongoServerConnection;
import t3.utils.document.DocumentAttribute;
import t3.utils.document.DocumentNode;
import t3.utils.mongo.sampling.FieldSampler;

/**
 * Loads the field names of the query builder's collection from a sample of its documents (on the
 * connection the "schemaScannerSupplier" gives) and hands them to the builder on the display
 * thread, unless the builder was refreshed again meanwhile.
 */
class FieldNameLoader implements Runnable {

	/** The documents sampled for the field names. */
	static final int SAMPLE_SIZE = 100;

	final CopyContext panel;
	final String collection;
	final Display display;
	private final int refresh;

	FieldNameLoader(CopyContext panel, String collection, Display display) {
		this.panel = panel;
		this.collection = collection;
		this.display = display;
		// The refresh count when the load was made. A result that arrives after a newer refresh is
		// dropped, so a slow older sample cannot replace newer fields.
		this.refresh = panel.refreshCount;
	}

	@Override
	public void run() {
		Object supplied = panel.schemaScannerSupplier == null ? null : panel.schemaScannerSupplier.get();
		// Without a server connection, a collection name or a database, nothing is sampled and the
		// fields stay as they are.
		if (!(supplied instanceof MongoServerConnection connection) || collection == null || collection.isBlank()
				|| panel.database == null) {
			return;
		}
		new FieldSampler().sample(connection, panel.database, collection, null, true, (schema, failed) -> {
			// Sorted, since fieldPaths returns a TreeSet.
			List<String> fields = new ArrayList<>(fieldPaths(schema));
			// asyncExec on a disposed display would fail, so the result is dropped once the
			// display is gone.
			if (display.isDisposed()) {
				return;
			}
			display.asyncExec(() -> {
				// Checked again on the display thread, because the panel may have closed or
				// refreshed while the call was queued.
				if (!panel.isDisposed() && panel.refreshCount == refresh) {
					panel.setFields(fields);
				}
			});
		}, SAMPLE_SIZE);
	}

	/** The dotted paths of the fields of the sampled schema, sorted. */
	static TreeSet<String> fieldPaths(DocumentAttribute schema) {
		TreeSet<String> paths = new TreeSet<>();
		collect(schema, "", paths);
		return paths;
	}

	private static void collect(DocumentNode node, String prefix, TreeSet<String> paths) {
		for (DocumentNode child : node.getChildren()) {
			// Example: an attribute "a" with a child "b" gives both "a" and "a.b".
			String path = prefix + child.getName();
			paths.add(path);
			// Only attributes that have children are descended into.
			if (child instanceof DocumentAttribute && child.hasChildren()) {
				collect(child, path + ".", paths);
			}
		}
	}
}
