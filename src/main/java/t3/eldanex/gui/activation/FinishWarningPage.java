/*
 * Builds the final activation page, shown when activation succeeds but the license is in use on
 * too many computers. A warning icon sits beside a title and a support link, followed by a
 * separator and a purchase message whose first sentence appears only for trial users. Both
 * navigation methods return null, so the wizard offers no step back or forward from here.
 */
package t3.eldanex.gui.activation;

import javax.annotation.Nonnull;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;

import app.utils.DocLinks;
import app.utils.PermissionChecker;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;

public class FinishWarningPage extends ActivationBasePage {

    public FinishWarningPage(String title) {
        super(title);
    }

    @Override
    void createContents(Composite parent) {
        Composite panel = new Composite(parent, SWT.NONE);
        // The vertical spacing of 15 separates the warning block, the separator and the purchase
        // message.
        panel.setLayout(GridLayoutBuilder.create().margins(30, 30, 30, 0).spacing(0, 15).build());
        panel.setLayoutData(GridDataBuilder.create().grab(true, false).build());
        {
            {
                Composite messagePanel = new Composite(panel, SWT.NONE);
                messagePanel.setLayout(GridLayoutBuilder.create().numColumns(2).build());
                messagePanel.setLayoutData(GridDataBuilder.create().grab(true, false).build());
                {
                    Composite iconPanel = new Composite(messagePanel, SWT.NONE);
                    iconPanel.setLayout(GridLayoutBuilder.create().build());
                    iconPanel.setLayoutData(GridDataBuilder.create().align(SWT.CENTER, 128).build());
                    Label iconLabel = new Label(iconPanel, SWT.NONE);
                    iconLabel.setImage(IconRegistry.getImage(IconKey.RegistrationWarningWithOk));
                }
                {
                    Composite textPanel = new Composite(messagePanel, SWT.NONE);
                    textPanel.setLayout(GridLayoutBuilder.create().build());
                    textPanel.setLayoutData(GridDataBuilder.create().grab(true, true).build());
                    {
                        {
                            // The boolean flag chooses the widget kind: this file casts the result
                            // to Label for false and to Link for true.
                            Label title = (Label) SwtUtils.createText(textPanel, false);
                            title.setText("Activation completed with warning");
                            title.setFont(getTitleFont());
                        }

                        {
                            StringBuilder sb = new StringBuilder();
                            // The SWT Link widget parses the anchor markup and shows only the
                            // inner text as a clickable link. The href becomes a mailto address
                            // built from the configured support email.
                            sb.append("Your license is being used on too many computers. Please <a href=\"");
                            sb.append("mailto:").append(DocLinks.supportEmail);
                            sb.append("\">contact our customer support</a> to resolve this issue. ");

                            Link link = (Link) SwtUtils.createText(textPanel, true);
                            link.setText(sb.toString());
                            // An SWT Link only reports the clicked href in a selection event, so a
                            // handler is needed before a click can open anything.
                            SwtUtils.addLinkHandler(link);
                        }
                    }
                }
            }

            SwtUtils.addSeparator(panel);
        }

        {
            Composite messagePanel = new Composite(panel, SWT.NONE);
            messagePanel.setLayout(GridLayoutBuilder.create().build());
            messagePanel.setLayoutData(GridDataBuilder.create().grab(true, true).build());

            {
                // The returned text carries two anchors, so it goes into a Link rather than a
                // Label.
                String daysLeft = buildTrialMessage();
                final Link link = (Link) SwtUtils.createText(messagePanel, true);
                link.setLayoutData(GridDataBuilder.create().grab(true, false).build());
                link.setText(daysLeft);
                SwtUtils.addLinkHandler(link);
            }
        }
    }

    /**
     * Creates the trial message for display in the wizard's finish page
     */
    private static String buildTrialMessage() {
        // Starts empty so that users who are not on a trial receive only the trailing message.
        String daysLeft = "";

        if (PermissionChecker.getInstance().isTrial()) { // message "only" relevant for trials users
            daysLeft = daysLeft + "When your free trial ends, you won't be able to use the application unless you purchase a Studio 3T license. "; // trailing space is helpful
        }

        // Both URLs come from DocLinks and sit inside anchor tags, so this text only renders as
        // links inside a Link widget.
        String trailingMessage = "To continue enjoying all the features you've experienced, please visit the <a href=\"" + DocLinks.licenseManagerUrl + "\">License Manager</a> to buy your license. " +
                                 "If you're looking for a free tool, you can download <a href=\"" + DocLinks.communityEditionUrl + "\">Studio 3T Community Edition</a>.";

        // Example: for a trial user the result is the trial sentence, its space, then the license
        // manager and free-tool sentences; for anyone else it begins at "To continue".
        return daysLeft + trailingMessage;
    }

    @Nonnull
    @Override
    public PageType getPageType() {
        return PageType.Finish;
    }

    /* Disable back and next buttons on this page */
    @Override
    public IWizardPage getPreviousPage() {
        return null;
    }

    @Override
    public IWizardPage getNextPage() {
        return null;
    }
}
