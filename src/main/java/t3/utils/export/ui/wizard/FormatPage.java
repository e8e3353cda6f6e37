package t3.utils.export.ui.wizard;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

import t3.utils.export.ExportFormat;

/**
 * The wizard page that picks the export format; the format's own options are set in the export
 * tab that opens after the wizard.
 */
class FormatPage extends WizardPage {

	/**
	 * JSON is preselected, so Finish without touching the radios still yields a format, and
	 * getFormat() never returns null.
	 */
	private ExportFormat format = ExportFormat.JSON;

	FormatPage() {
		super("format", "Export format", null);
		setDescription("Choose the format to export to.");
	}

	@Override
	public void createControl(Composite parent) {
		Composite area = new Composite(parent, SWT.NONE);
		area.setLayout(new GridLayout(1, false));
		for (ExportFormat f : ExportFormat.values()) {
			Button button = new Button(area, SWT.RADIO);
			button.setText(f.getLabel());
			button.setSelection(f == format);
			button.addListener(SWT.Selection, e -> {
				// SWT also sends Selection to the radio that loses its selection. This check keeps
				// that event from overwriting the new choice.
				if (button.getSelection()) {
					format = f;
				}
			});
		}
		setControl(area);
	}

	ExportFormat getFormat() {
		return format;
	}
}
