/*
 * Stacks a wrapping status label over a read-only multi-line text in a one-column grid without
 * margins. The held results, the document text and the status text and colour are changed together
 * by setResults, setBusy, clear and setErrorMessage, and each of these lays the composite out
 * again, so a longer status line gets its room.
 */
package t3.utils.export.wizard;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * The preview of a transfer page: sample documents as JSON text, a line while they are read, or the
 * error that kept them from being read.
 */
public class DocumentPreview extends Composite {

	private final Label status;
	private final Text documents;
	/**
	 * Empty until results arrive; clear and setErrorMessage empty it again, so the count that
	 * setBusy(false) shows matches the text.
	 */
	private List<String> results = List.of();

	public DocumentPreview(Composite parent, int style) {
		super(parent, style);
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		setLayout(layout);
		status = new Label(this, SWT.WRAP);
		status.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		documents = new Text(this, SWT.BORDER | SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.heightHint = 80;
		documents.setLayoutData(data);
		clear();
	}

	/** The control double-clicks go to. */
	public Text getTextControl() {
		return documents;
	}

	public void setBusy(boolean busy) {
		status.setForeground(null);
		// When not busy it shows the count of the held results, e.g. three documents give "3
		// sample document(s)"; the colour is reset first so an earlier error's red does not stay.
		status.setText(busy ? "Reading sample documents..." : results.size() + " sample document(s)");
		layout();
	}

	/** The documents, each as its JSON text. */
	public void setResults(List<String> results) {
		// Kept as an unmodifiable copy, so getResults can hand it out and later changes to the
		// caller's list don't show; the documents are joined one per line.
		this.results = List.copyOf(results);
		documents.setText(String.join("\n", this.results));
		setBusy(false);
	}

	public List<String> getResults() {
		return results;
	}

	public void clear() {
		results = List.of();
		documents.setText("");
		status.setForeground(null);
		status.setText("No preview");
		layout();
	}

	public void setErrorMessage(String message) {
		results = List.of();
		documents.setText("");
		status.setForeground(getDisplay().getSystemColor(SWT.COLOR_RED));
		// A null message falls back to a generic text.
		status.setText(message == null ? "The sample could not be read" : message);
		layout();
	}

	public String getStatus() {
		return status.getText();
	}
}
