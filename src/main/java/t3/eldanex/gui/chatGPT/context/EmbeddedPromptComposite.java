/*
 * Chat input panel embedded in the global AI help composite. It overrides the parent's layout
 * hooks to give a single-column body with a two-column button row, and it allows sending only when
 * the outer panel's toolbar controller does.
 */
package t3.eldanex.gui.chatGPT.context;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

import app.utils.PlatformUtils;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;

class EmbeddedPromptComposite extends ChatInputPanel {
final GlobalAiHelpComposite outerPanel;

EmbeddedPromptComposite(GlobalAiHelpComposite outerPanel, Composite parent, PromptModel model, String label) {
    super(parent, model, label);
    this.outerPanel = outerPanel;
}

/**
 * Returns false rather than throwing while the outer panel has no toolbar controller yet.
 */
@Override public boolean isSendAllowed() {
    return outerPanel.toolbarController != null &&
           outerPanel.toolbarController.canSend();
}

@Override protected GridLayout createOuterLayout() {
    // The fourth margin passed to extendedMargins is zero on macOS and five pixels on other
    // platforms.
    int topMargin = PlatformUtils.isMac() ? 0 : 5;
    return GridLayoutBuilder.create()
            .spacing(0, 4)
            .extendedMargins(5, 5, 5, topMargin)
            .columns(1)
            .build();
}

@Override protected GridLayout createButtonRowLayout() {
    return GridLayoutBuilder.create()
            .spacing(0, 0)
            .margins(0, 0)
            .columns(2)
            .build();
}

/**
 * The prompt text fills and grabs space in both directions, so it grows with the panel.
 */
@Override protected GridData createPromptTextData() {
    return GridDataBuilder.create()
            .align(SWT.FILL, SWT.FILL)
            .grab(true, true)
            .build();
}
}
