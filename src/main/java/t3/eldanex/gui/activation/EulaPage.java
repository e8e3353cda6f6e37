/*
 * Shows the license agreement step of the activation wizard. It builds a titled header holding the
 * shared agreement view, a separator, and an "agree"/"don't agree" radio pair that starts on
 * "don't agree", then adds the footer. canFlipToNextPage and canFinish both read the agree button,
 * and the selection listener pushes the same state into setPageComplete, so the wizard moves on
 * only after the user agrees.
 */
package t3.eldanex.gui.activation;

import javax.annotation.Nonnull;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.utils.gui.eula.EulaView;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;

public class EulaPage extends ActivationBasePage {
    /**
     * Package-visible so EulaSelectionListener can read it. It is assigned only in createContents,
     * so both query methods assume the page has already been built.
     */
    Button agreeButton;

    public EulaPage(String message) {
        super(message);
    }

    @Override
    void createContents(Composite parentPanel) {
        {
            Composite header = new Composite(parentPanel, SWT.NONE);
            header.setLayout(GridLayoutBuilder.create().margins(30, 20, 30, 0).build());
            header.setLayoutData(GridDataBuilder.create().grab(true, true).build());
            Label pageTitle = new Label(header, SWT.NONE);
            pageTitle.setText("End user license agreement");
            pageTitle.setFont(getTitleFont());

            EulaView.getInstance().createContent(header);
        }

        SwtUtils.addSeparator(parentPanel);
        {
            Composite panel = new Composite(parentPanel, SWT.NONE);
            panel.setLayout(GridLayoutBuilder.create().numColumns(2).margins(30, 30, 10, 20).build());
            panel.setLayoutData(GridDataBuilder.create().align(SWT.LEFT, SWT.FILL).grab(true, false).build());

            agreeButton = new Button(panel, SWT.RADIO);
            agreeButton.setText("I agree \t");

            Button dontAgree = new Button(panel, SWT.RADIO);
            dontAgree.setText("I don't agree");
            dontAgree.setSelection(true);

            panel.forceFocus(); // move focus away from the radio buttons

            // SWT radio buttons also send a selection event when they lose selection. This one
            // listener on the agree button therefore sees both agreeing and switching back to
            // "don't agree".
            agreeButton.addSelectionListener(new EulaSelectionListener(this));
        }

        createFooter(parentPanel);
    }

    @Nonnull
    @Override
    public PageType getPageType() {
        return PageType.Eula;
    }

    @Override
    public boolean canFlipToNextPage() {
        return agreeButton.getSelection();
    }

    public boolean canFinish() {
        return agreeButton.getSelection();
    }
}
