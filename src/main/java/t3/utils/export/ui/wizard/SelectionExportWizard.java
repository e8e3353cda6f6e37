package t3.utils.export.ui.wizard;

import java.util.List;

import org.eclipse.jface.wizard.Wizard;

import t3.utils.export.ExportFormat;
import t3.utils.export.source.ExportSourceItem;

/**
 * The export wizard for the items selected in the connection tree: only the format is left to
 * choose.
 */
public class SelectionExportWizard extends Wizard {

	private final List<ExportSourceItem> items;
	private final FormatPage formatPage = new FormatPage();
	private ExportFormat exportFormat;

	public SelectionExportWizard(List<ExportSourceItem> items) {
		this.items = items;
		// One item is named by its label; otherwise the count is shown, e.g. "Export 3 items". An
		// empty list gives "Export 0 items".
		setWindowTitle("Export " + (items.size() == 1 ? items.get(0).getLabel() : items.size() + " items"));
	}

	@Override
	public void addPages() {
		addPage(formatPage);
	}

	@Override
	public boolean performFinish() {
		exportFormat = formatPage.getFormat();
		return true;
	}

	/**
	 * Null until Finish.
	 */
	public ExportFormat getExportFormat() {
		return exportFormat;
	}
}
