/*
 * Lays out a telemetry consent page for the activation wizard. It shows a bold heading, a
 * two-column block with an explanation beside a program image, an opt-out checkbox, and an italic
 * legal statement beneath it, followed by the shared footer. The class is abstract, so only
 * subclasses can be instantiated.
 */
package t3.eldanex.gui.activation;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.utils.gui.AppFont;
import t3.utils.gui.FontUtil;
import t3.utils.gui.ImageUtils;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;

public abstract class TelemetryPage extends ActivationBasePage {

    public TelemetryPage(final String pageName) {
        super(pageName);
    }

    @Override
    void createContents(final Composite parentPanel) {
        Composite panel = new Composite(parentPanel, SWT.NONE);
        panel.setLayout(GridLayoutBuilder.create().margins(30, 30, 30, 0).build());
        panel.setLayoutData(GridDataBuilder.create().grab(true, true).build());
        {
            {
                StyledText infoText = createStyledText(panel, "Please help us to improve Studio 3T \n");
                StyleRange styleRange = new StyleRange();
                styleRange.font = FontUtil.getFont(AppFont.IN_APP_REGISTRATION_DIALOG_TITLE_FONT, SwtUtils.getDisplay());
                styleRange.start = 0;
                // The range covers the whole heading, trailing newline included, so the title font
                // and the bold style apply to all of it.
                styleRange.length = infoText.getText().length();
                styleRange.fontStyle = SWT.BOLD;
                infoText.setStyleRange(styleRange);
                infoText.setWordWrap(true);
            }

            {
                Composite infoComposite = new Composite(panel, SWT.NONE);
                infoComposite.setLayoutData(GridDataBuilder.create().grab(true, true).build());
                // The first grid row holds the explanation on the left and the image on the right.
                infoComposite.setLayout(GridLayoutBuilder.create().numColumns(2).build());

                {
                    {
                        StyledText logoText = new StyledText(infoComposite, SWT.WRAP);
                        logoText.setEditable(false);
                        logoText.setLayout(GridLayoutBuilder.create().margins(0, 0, 20, 0).build());
                        // FILL_HORIZONTAL lets the explanation take the width the image leaves
                        // free. VERTICAL_ALIGN_BEGINNING keeps the text at the top when the image
                        // is taller.
                        logoText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING));
                        logoText.setSize(parentPanel.getSize().x / 2, parentPanel.getSize().y);
                        logoText.append("Help us to improve Studio 3T by allowing Example Corp to collect data while you are using the application, this will help us to understand customers needs and make your experience better.");
                    }

                    {
                        Label programLogoLabel = new Label(infoComposite, SWT.NONE);
                        programLogoLabel.setLayoutData(GridDataBuilder.create().build());
                        programLogoLabel.setImage(ImageUtils.getImage("t3/utils/setup/customer-improvement-program.png"));
                    }
                }

                {
                    {
                        Button optOutButton = new Button(infoComposite, SWT.CHECK);
                        optOutButton.setText("Opt-out from collecting personalized data \n");
                    }

                    {
                        StyledText optOutTextArea = new StyledText(infoComposite, SWT.WRAP);
                        optOutTextArea.setEditable(false);
                        GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
                        // Spanning both columns cannot fit in the empty cell beside the checkbox.
                        // The statement therefore wraps onto its own full-width row below it,
                        // leaving the checkbox alone on its row.
                        gridData.horizontalSpan = 2;
                        optOutTextArea.setLayoutData(gridData);

                        String dataCollectionAgreement = "I object that Example Corp collects data about my use of the software and processes it in a "
                                                         + "personalized way linked to my user profile for analysis, marketing, and market research purposes. If I "
                                                         + "object by clicking the box I understand that anonymous usage data will be collected nonetheless. "
                                                         + "I am aware that the collection of anonymous telemetry may be switched off in Studio 3T preferences. Find "
                                                         + "more information in the privacy policy.";

                        optOutTextArea.setText(dataCollectionAgreement);
                        StyleRange styleRange = new StyleRange();
                        styleRange.start = 0;
                        // As with the heading, the range spans the entire statement, so all of it
                        // is italic.
                        styleRange.length = optOutTextArea.getText().length();
                        styleRange.fontStyle = SWT.ITALIC;
                        optOutTextArea.setStyleRange(styleRange);
                        optOutTextArea.setWordWrap(true);
                    }
                }
            }
        }

        // The footer goes inside this page's content panel, so it follows that panel's margins,
        // whereas EulaPage adds its footer to the parent panel.
        createFooter(panel);
    }
}
