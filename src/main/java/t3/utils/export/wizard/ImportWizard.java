package t3.utils.export.wizard;

import t3.utils.gui.wizard.BaseWizard;

public class ImportWizard extends BaseWizard {

    private ImportPage importPage;

    @Override
    public void addPages() {
        importPage = new ImportPage();
        addPage(importPage);
    }

    @Override
    public boolean canFinish() {
        // Finish is enabled only once the import page has a selected import kind.
        return importPage.getSelectedImportKind() != null;
    }

    @Override
    public boolean performFinish() {
        // Finishing has no side effect here; callers read the chosen import kind afterwards through
        // getSelectedImportKind.
        return true;
    }

    @Override
    public String getNextLabel() {
        return "Configure";
    }

    @Override
    public String getWindowTitle() {
        return "Import";
    }

    public ImportKindChoice getSelectedImportKind() {
        return importPage.getSelectedImportKind();
    }

}
