/*
 * Builds the licence page inside a scrolled area: a title, a composite holding one label per
 * licence in force, a License Manager link, and an import button. showLicenses disposes that
 * composite's children and rebuilds them from UserProfile.current(). It runs when the page is
 * created, after a licence import, and on reset. The title and the import button are registered as
 * search entries through addEntry.
 */
package t3.utils.gui.panels;

import org.apache.commons.math3.util.Pair;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;

import app.utils.DocLinks;
import app.utils.PermissionChecker;
import t3.common.license.LicenseEntry;
import t3.common.license.dialogs.ImportLicenseDialog;
import t3.utils.gui.preferences.dialog.profile.UserProfile;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;

/**
 * The profile and licence page ("My License"): each licence in force with its status, a link to
 * the License Manager and the import of a legacy licence key.
 */
class ProfilePanel extends SearchablePanel {

    /**
     * Holds only the licence labels, so that they can be replaced without touching the rest of the
     * page.
     */
    private Composite licensesComposite;

    ProfilePanel(Composite parent) {
        super(parent);
    }

    @Override
    protected void createControls(Composite parent) {
        // Every control below goes into this scrolled content rather than into the parent itself.
        Composite content = createScrolledArea(parent, GridLayoutBuilder.create().margins(20, 10).spacing(0, 12).build());

        Label title = new Label(content, SWT.NONE);
        title.setText("Licenses");
        addEntry(() -> new Pair("License", title));

        licensesComposite = new Composite(content, SWT.NONE);
        licensesComposite.setLayout(GridLayoutBuilder.create().margins(0, 0).spacing(0, 6).build());
        licensesComposite.setLayoutData(GridDataBuilder.create().grab(true, false).build());
        showLicenses();

        Link manage = new Link(content, SWT.NONE);
        manage.setText("Manage your licenses in the <a href=\"" + DocLinks.licenseManagerUrl + "\">License Manager</a>.");
        SwtUtils.addLinkHandler(manage);

        Button importButton = new Button(content, SWT.PUSH);
        importButton.setText("Import License Key...");
        importButton.addListener(SWT.Selection, e -> {
            // Only a return of 0 from the import dialog counts as an import. The licence is then
            // reloaded before showLicenses, so UserProfile.current() already sees the new key.
            if (new ImportLicenseDialog(importButton.getShell()).open() == 0) {
                PermissionChecker.reloadLicense();
                showLicenses();
            }
        });
        addEntry(() -> new Pair("Import License Key", importButton));

        // Called after all controls exist, so that the scrolled area is sized to its full content.
        updateScrollContent();
    }

    private void showLicenses() {
        // The old labels are disposed first, so repeated calls replace the list instead of adding
        // to it.
        for (var child : licensesComposite.getChildren()) {
            child.dispose();
        }
        var licenses = UserProfile.current().getLicenses();
        // With no licence, a single "No license" label stands in for the list.
        if (licenses.isEmpty()) {
            new Label(licensesComposite, SWT.NONE).setText("No license");
        }
        for (LicenseEntry license : licenses) {
            Label label = new Label(licensesComposite, SWT.WRAP);
            // Each label has two lines, for example the display name, then the status title below
            // it.
            label.setText(license.getDisplayName() + "\n" + license.getStatus().getTitle());
            label.setLayoutData(GridDataBuilder.create().grab(true, false).build());
        }
        // The number of labels may have changed, so the scrolled area is resized.
        refreshScroll();
    }

    @Override
    protected void prepareLayout() {
    }

    @Override
    public void reset() {
        // Resetting the page simply rebuilds the licence list from the current profile.
        showLicenses();
    }
}
