package t3.utils.gui;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * A target file field: the path text, a "Browse..." button and a "Default" button. Every edit is
 * checked (a file name with the expected extension, in an existing folder) and reported to the
 * path and validity listeners; an invalid path is marked with the error colour and message.
 */
public class TargetFileField extends Composite {

	private final Text text;
	private final List<Consumer<String>> pathListeners = new ArrayList<>();
	private final List<Consumer<Boolean>> validityListeners = new ArrayList<>();
	private String errorMessage = "Invalid path";
	private String fileExtension;

	/**
	 * @param onValidPath gets each valid path the user enters
	 * @param browse lets the user choose the file and gives its path (null for none), which is then set
	 * @param defaultPath the path the Default button restores
	 */
	public TargetFileField(Composite parent, Consumer<String> onValidPath, Supplier<String> browse, Supplier<String> defaultPath) {
		super(parent, SWT.NONE);
		GridLayout layout = new GridLayout(3, false);
		layout.marginWidth = layout.marginHeight = 0;
		setLayout(layout);
		text = new Text(this, SWT.BORDER | SWT.SINGLE);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		Button browseButton = new Button(this, SWT.PUSH);
		browseButton.setText("Browse...");
		browseButton.addListener(SWT.Selection, e -> {
			String chosen = browse.get();
			if (chosen != null) {
				setPath(chosen);
			}
		});
		Button defaultButton = new Button(this, SWT.PUSH);
		defaultButton.setText("Default");
		defaultButton.addListener(SWT.Selection, e -> setPath(defaultPath.get()));
		// Runs on every text change, typed or from setPath. Path listeners hear first, then
		// validity listeners, and onValidPath is called only for a valid path.
		text.addModifyListener(e -> {
			String path = text.getText();
			boolean valid = check(path);
			pathListeners.forEach(l -> l.accept(path));
			validityListeners.forEach(l -> l.accept(valid));
			if (valid) {
				onValidPath.accept(path);
			}
		});
	}

	public void addPathListener(Consumer<String> listener) {
		pathListeners.add(listener);
	}

	public void addValidityListener(Consumer<Boolean> listener) {
		validityListeners.add(listener);
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	/**
	 * The extension (with or without the dot) that a valid file name ends with; null for any.
	 */
	public void setFileExtension(String fileExtension) {
		this.fileExtension = fileExtension;
		// Rechecks the current text so its marking follows the new extension. No listener is told.
		check(text.getText());
	}

	/**
	 * Shows the path; the listeners hear of it as of an edit.
	 */
	public void setPath(String path) {
		// A null path shows as an empty field, which is invalid.
		text.setText(path == null ? "" : path);
		check(text.getText());
	}

	private boolean check(String value) {
		boolean valid = isValid(value);
		// null restores the default background and removes the error tooltip.
		text.setBackground(valid ? null : ColorUtils.errorColor());
		text.setToolTipText(valid ? null : errorMessage);
		return valid;
	}

	private boolean isValid(String value) {
		// Blank input is always invalid.
		if (value == null || value.isBlank()) {
			return false;
		}
		try {
			Path path = Paths.get(value);
			// The file name is null for a bare root, which has no file name to check.
			Path name = path.getFileName();
			// Case-insensitive, and a dot is added when the extension lacks one. "csv" and ".csv"
			// both accept "Out.CSV" but reject "outcsv".
			if (name == null || (fileExtension != null && !fileExtension.isEmpty()
					&& !name.toString().toLowerCase().endsWith((fileExtension.startsWith(".") ? "" : ".") + fileExtension.toLowerCase()))) {
				return false;
			}
			// A relative path is resolved against the working directory. Only the parent folder
			// must exist, not the file.
			Path folder = path.toAbsolutePath().getParent();
			return folder != null && folder.toFile().isDirectory();
		} catch (InvalidPathException e) {
			return false;
		}
	}
}
