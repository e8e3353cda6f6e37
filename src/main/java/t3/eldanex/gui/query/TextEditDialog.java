/*
 * A details dialog that can also offer editable code. When initial text is given, a code editor is
 * created with that text, and on OK its content is saved for getText. Without initial text, only
 * the icon, the message label and the read-only details area are shown, and getText stays null.
 * All widgets sit in a two-column grid: the icon and the message share the first row, while the
 * editor and the details area each span both columns.
 */
package t3.eldanex.gui.query;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import t3.utils.editor.EditorLanguage;
import t3.utils.editor.widgets.CodeEditor;
import t3.utils.gui.dialogs.DetailsDialog;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;

public class TextEditDialog extends DetailsDialog {

	private CodeEditor textEditor;
	private String initialText;
	private String editedText;

	public TextEditDialog(Shell parent, String title, String description, String initialText) {
		super(parent, title, description, getDefaultImage());
		this.initialText = initialText;
	}
	
	@Override
	protected void populateFields() {
		super.populateFields();
		// The text is set only when an editor exists, since createDialogArea builds one only for
		// non-null initial text.
		if (this.initialText != null && this.textEditor != null) {
			this.textEditor.setText(this.initialText);
		}
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		GridData gridData;
		GridLayout layout;

		Composite area = new Composite(parent, SWT.NONE);
		{
			gridData = GridDataBuilder.fillDefaults()
					.align(SWT.FILL, SWT.FILL)
					.grab(true, true)
					.hint(600, 0)
					.create();
			
			area.setLayoutData(gridData);
			
			layout = GridLayoutBuilder.fillDefaults()
					.numColumns(2)
					.margins(10, 10)
					.create();
			
			area.setLayout(layout);
		}

		Label label = new Label(area, SWT.NONE);
		{
			label.setImage(image);

			gridData = GridDataBuilder.swtDefaults()
					.align(SWT.BEGINNING, SWT.CENTER)
					.indent(10, 0)
					.create();
			
			label.setLayoutData(gridData);
		}

		messageLabel = new Label(area, SWT.NONE);
		{
			gridData = GridDataBuilder.swtDefaults()
					.grab(true, false)
					.align(SWT.BEGINNING, SWT.CENTER)
					.create();
			
			messageLabel.setLayoutData(gridData);
		}
		
		if (this.initialText != null) {
			this.textEditor = new CodeEditor(area, SWT.MULTI | SWT.SINGLE | SWT.BORDER,
					EditorLanguage.MEGASHELL, 1);
			
			gridData = GridDataBuilder.swtDefaults()
					.grab(true, true)
					.span(2, 1)
					.hint(0, 150)
					.create();
			
			this.textEditor.setLayoutData(gridData);
		}

		styledText = new StyledText(area,
				SWT.MULTI | SWT.WRAP | SWT.READ_ONLY | SWT.BORDER | SWT.V_SCROLL);

		gridData = GridDataBuilder.swtDefaults()
				.grab(true, true)
				.sizeHint(getDetailsSize())
				.span(2, 1)
				.create();
		styledText.setLayoutData(gridData);
		styledText.setMargins(5, 5, 5, 5);

		return area;
	}

	@Override
	protected void okPressed() {
		if (this.textEditor != null) {
			// The editor text is read before super.okPressed, which can close the dialog and
			// dispose its widgets.
			this.editedText = this.textEditor.getText();
		}
		super.okPressed();
	}

	/** The text of the editor when OK was pressed; null before that, or without an editor. */
	public String getText() {
		return editedText;
	}
}
