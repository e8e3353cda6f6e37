package t3.utils.swt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

import app.utils.FileTypeFilter;

/**
 * Collects the settings of a system file dialog (title, type filters, file name, folder) and opens
 * it. Each setter returns this dialog.
 */
public abstract class AbstractFileDialog {

	private final Shell shell;
	private final String title;
	private final int style;
	/**
	 * Kept in the order added. SWT pairs the filter names and patterns by index, so both arrays in
	 * openPath are built from this one list.
	 */
	private final List<FileTypeFilter> filters = new ArrayList<>();
	private String fileName;
	private String filterPath;

	/**
	 * The style is SWT.OPEN or SWT.SAVE, chosen by the subclass.
	 */
	protected AbstractFileDialog(Shell shell, String title, int style) {
		this.shell = shell;
		this.title = title;
		this.style = style;
	}

	public AbstractFileDialog filter(FileTypeFilter filter) {
		filters.add(filter);
		return this;
	}

	public AbstractFileDialog filters(FileTypeFilter... filters) {
		this.filters.addAll(Arrays.asList(filters));
		return this;
	}

	public AbstractFileDialog fileName(String fileName) {
		this.fileName = fileName;
		return this;
	}

	/** The folder the dialog starts in. */
	public AbstractFileDialog filterPath(String filterPath) {
		this.filterPath = filterPath;
		return this;
	}

	/** Opens the dialog; the chosen path, or null when cancelled. */
	protected String openPath() {
		FileDialog dialog = new FileDialog(shell, style);
		dialog.setText(title);
		if (!filters.isEmpty()) {
			dialog.setFilterNames(filters.stream().map(FileTypeFilter::getName).toArray(String[]::new));
			dialog.setFilterExtensions(filters.stream().map(FileTypeFilter::getPattern).toArray(String[]::new));
		}
		if (fileName != null) {
			dialog.setFileName(fileName);
		}
		if (filterPath != null) {
			dialog.setFilterPath(filterPath);
		}
		// Only has an effect with SWT.SAVE, where the dialog asks before replacing an existing
		// file. It is ignored for SWT.OPEN.
		dialog.setOverwrite(true);
		return dialog.open();
	}
}
