package app.docs.compare.tree;

import java.util.List;


import eldanex.compare.row.DiffRow;
import t3.datacompare.model.DiffResult;
import t3.utils.document.DocumentNode;

/**
 * What a {@link ComparisonController} shows its outcome on. Every call comes on the UI thread
 * (through {@link #asyncExec}).
 */
public interface ComparisonView {

	/** Runs the work on the UI thread. */
	void asyncExec(Runnable work);

	boolean isDisposed();

	/** A comparison finished; the rows are those of the selected kinds. */
	void onCompared(DiffResult result, List<DiffRow> rows);

	/** The shown rows changed (kinds selected, rows synchronised). */
	default void onRowsChanged(List<DiffRow> rows) {
	}

	/** An operation started. */
	default void onBusy(String text) {
	}

	/** The operation ended; the rows are those still shown. */
	default void onIdle(List<DiffRow> rows) {
		// Forwards by default, so a view that only handles onRowsChanged also sees the rows after
		// each operation.
		onRowsChanged(rows);
	}

	void showMessage(String title, String message, boolean error);

	default void onFieldCopied(DocumentNode field) {
	}

	default void onExpand(int level, Object selection) {
	}

	default void onKey(org.eclipse.swt.events.TypedEvent event, Object source) {
	}

	default void onScroll() {
	}

	/** A view that shows nothing and runs the work at once. */
	ComparisonView NONE = new ComparisonView() {
		@Override
		public void asyncExec(Runnable work) {
			// Runs inline on the calling thread, so without a real view results are applied on the
			// worker thread.
			work.run();
		}

		@Override
		public boolean isDisposed() {
			return false;
		}

		@Override
		public void onCompared(DiffResult result, List<DiffRow> rows) {
		}

		@Override
		public void showMessage(String title, String message, boolean error) {
		}
	};
}
