/*
 * Shows one document's JSON text in a modeless, read-only window. The combo offers every
 * ExportJsonMode, and picking one asks the renderer for the text in that mode and replaces what is
 * shown. The title and document are read only when the shell is configured, so set them before the
 * window opens. Disposing the shell runs onClose.
 */
package t3.utils.json;

import java.util.function.Function;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import t3.utils.document.DocumentAttribute;
import t3.utils.export.ExportJsonMode;

/**
 * A read-only window with one document as JSON, in a format the user picks.
 */
public class ChildDialog extends ChildWindow {

	private final Function<ExportJsonMode, String> renderer;
	private final Runnable onClose;
	private String title = "";
	private DocumentAttribute document;
	private StyledText text;

	/**
	 * @param renderer gives the document's text in a format
	 * @param onClose  runs when the window closes
	 */
	public ChildDialog(Shell parentShell, Function<ExportJsonMode, String> renderer, Runnable onClose) {
		super(parentShell);
		this.renderer = renderer;
		this.onClose = onClose;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setDocument(DocumentAttribute document) {
		this.document = document;
	}

	public DocumentAttribute getDocument() {
		return document;
	}

	/** The text now shown. */
	public String getText() {
		// Empty before the contents exist or after the window is gone.
		return text == null || text.isDisposed() ? "" : text.getText();
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		// With title "View" and a document named "orders", the shell reads "View - orders";
		// changes made after opening are not shown.
		shell.setText(document == null ? title : title + " - " + document.getName());
		shell.setSize(640, 480);
		// Tied to disposal rather than a close button, so it runs however the shell goes away.
		shell.addDisposeListener(e -> onClose.run());
	}

	@Override
	protected Control createContents(Composite parent) {
		Composite area = new Composite(parent, SWT.NONE);
		area.setLayout(new GridLayout(2, false));
		new Label(area, SWT.NONE).setText("Format:");
		Combo formats = new Combo(area, SWT.READ_ONLY);
		for (ExportJsonMode mode : ExportJsonMode.values()) {
			formats.add(mode.userFriendlyString);
		}
		// Entries were added in values() order, so a combo index is the mode's ordinal; the first
		// render below uses the same index 0 so that the text matches the selection.
		formats.select(0);
		text = new StyledText(area, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL | SWT.READ_ONLY);
		text.setFont(JFaceResources.getTextFont());
		text.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		text.setText(renderer.apply(ExportJsonMode.values()[0]));
		// Each selection renders again from scratch; the text is never cached per mode.
		formats.addListener(SWT.Selection, e -> text.setText(renderer.apply(ExportJsonMode.values()[formats.getSelectionIndex()])));
		return area;
	}
}
