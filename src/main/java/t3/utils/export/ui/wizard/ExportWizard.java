package t3.utils.export.ui.wizard;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.wizard.Wizard;

import t3.utils.export.ExportFormat;
import t3.utils.export.source.ExportSourceItem;

/**
 * The export wizard opened when nothing exportable is selected: what to export, then the format.
 * The export tab it leads to takes the rest of the settings.
 */
public class ExportWizard extends Wizard {

	private final SourcePage sourcePage = new SourcePage();
	private final FormatPage formatPage = new FormatPage();
	private List<ExportSourceItem> sources = new ArrayList<>();
	private ExportFormat exportFormat;

	public ExportWizard() {
		setWindowTitle("Export");
	}

	@Override
	public void addPages() {
		// The source page is added first, so Next leads from what to export to the format.
		addPage(sourcePage);
		addPage(formatPage);
	}

	@Override
	public boolean performFinish() {
		// Until Finish, getSources() returns an empty list and getExportFormat() returns null. The
		// pages are read only here.
		sources = sourcePage.getSources();
		exportFormat = formatPage.getFormat();
		return true;
	}

	public List<ExportSourceItem> getSources() {
		return sources;
	}

	public ExportFormat getExportFormat() {
		return exportFormat;
	}
}
