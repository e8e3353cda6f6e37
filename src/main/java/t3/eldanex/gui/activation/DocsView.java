/*
 * Wizard page that holds only an import options panel, built from the wizard's importable
 * features. The panel's selected categories are exposed through ImportSelectionSource. Its Finish
 * page type and null next page make it an end point of the wizard, and it keeps the inherited
 * previous page.
 */
package t3.eldanex.gui.activation;

import java.util.Set;

import javax.annotation.Nonnull;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;

public class DocsView
  extends ActivationBasePage
  implements ImportSelectionSource {

  private ImportOptionsPanel instanceList;

  public DocsView(String pageName) {
    super(pageName);
  }

  @Override
  void createContent(Composite parent) {
    Composite optionsComposite = new Composite(parent, SWT.NONE);
    optionsComposite.setLayout(GridLayoutBuilder.create().margins(30, 30, 30, 0).spacing(0, 15).build());
    optionsComposite.setLayoutData(GridDataBuilder.create().grab(true, false).build());

    // Unlike the success pages, this panel is always created, so instanceList is non-null once
    // createContent has run.
    instanceList = new ImportOptionsPanel(optionsComposite, getActivationWizard().getImportableFeatures());
  }

  @Override
  public Set getSelectedCategories() {
    return ImportOptionsPanel.selectionOf(instanceList);
  }

  @Nonnull
  @Override
  public PageType getPageType() {
    return PageType.Finish;
  }

  @Override
  public IWizardPage getNextPage() {
    return null;
  }
}
