package t3.eldanex.gui.chatGPT.context;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import eldanex.gui.chatGPT.ModelSettings;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.gui.connection.AutoSizedDialog;

/**
 * Modal dialog that previews prompt data.
 *
 * <p>Shows only the descriptive message and the generated prompt data.
 */
public class PromptReviewDialog extends AutoSizedDialog
{
	private final String text;

	private final String promptData;

	private Button closeButton;

	/**
	 * Creates dialog shell for the supplied parent shell.
	 *
	 * @param parentShell userInterface shell used as the parent window.
	 * @param dialogText Message shown above the prompt data.
	 * @param data Prompt data to show.
	 */
	public PromptReviewDialog(Shell parentShell, String dialogText, String data)
	{
		super(parentShell);
		text = dialogText;
		promptData = data;
	}

	/**
	 * Creates dialog area.
	 *
	 * @param parent parent container.
	 * @return the resulting control.
	 */
	@Override
	protected Control createDialogArea(Composite parent)
	{
		getShell().setText("Review prompt data");
		Composite container = (Composite)super.createDialogArea(parent);
		// The container asks for a width of 500 and leaves the height to the content.
		container.setLayoutData(GridDataBuilder.create().grab(true, true).size(500, SWT.DEFAULT).build());

		Label messageLabel = new Label(container, SWT.WRAP);
		messageLabel.setLayoutData(GridDataBuilder.create()
			.margins(4, 4)
			.size(350, SWT.DEFAULT)
			.grab(true, false)
			.build());
		messageLabel.setText(text);

		Group promptGroup = new Group(container, SWT.NONE);
		promptGroup.setLayout(GridLayoutBuilder.create().build());
		promptGroup.setLayoutData(GridDataBuilder.create()
			.size(400, 200)
			.grab(true, true)
			.build());

		Text promptText = new Text(
			promptGroup,
			SWT.V_SCROLL | SWT.WRAP);
		promptText.setLayoutData(GridDataBuilder.create().grab(true, true).build());
		promptText.setEditable(false);
		promptText.setBackground(ModelSettings.PROMPT_BACKGROUND);
		// promptData must not be null, since trim is called on it; the trimmed text is shown
		// read-only.
		promptText.setText(promptData.trim());

		return container;
	}

	/** Adds the standard buttons and a Close button to the dialog button bar. */
	@Override
	protected void createButtonsForButtonBar(Composite parent)
	{
		layoutButtonBar(parent);
		// OK_ID with the Close label, set as default, so Enter closes the dialog as an OK.
		closeButton = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
	}
}
