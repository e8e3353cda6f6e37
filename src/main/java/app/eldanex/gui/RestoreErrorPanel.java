/*
 * Tab content that takes the place of a tab whose saved state could not be restored. It shows a
 * message and a Close Tab button in the middle of a three-column grid. create is the only way to
 * build it, since the constructor is private. The panel keeps the tab model it was given and
 * returns it as its state.
 */
package app.eldanex.gui;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.utils.gui.ColorUtils;
import t3.utils.gui.InfoPanel;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.gui.theming.Theme;
import t3.utils.gui.theming.ThemeSettings;
import t3.utils.state.CompositeKind;
import t3.utils.state.CompositeBase;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.tabs.TabContent;

public final class RestoreErrorPanel extends TabContent {
    private final CompositeBase tabModel;
    private final CompositeKind promptNotifier;

    public static RestoreErrorPanel create(Composite parent, CompositeBase tabModel, CompositeKind promptNotifier) {
        // The constructor builds the whole panel, so it is complete when it is handed out.
        return new RestoreErrorPanel(parent, tabModel, promptNotifier);
    }

    private RestoreErrorPanel(Composite parent, CompositeBase tabModel, CompositeKind promptNotifier) {
        super(parent, SWT.NONE);
        this.tabModel = tabModel;
        this.promptNotifier = promptNotifier;
        // There are three columns with no spacing or margins: a spacer, the info panel and a
        // spacer.
        GridLayout layout = GridLayoutBuilder.create()
                .columns(3)
                .equalWidth(false)
                .spacing(0, 0)
                .margins(0, 0, 0, 0)
                .build();

        this.setLayout(layout);

        // This spacer and the one at the end both grab the extra space, so the info panel stays
        // centred between them.
        new Label(this, SWT.NONE).setLayoutData(GridDataBuilder.create().hint(4, 4).span(1, 1).grab(true, true).build());
        new InfoPanel(
                this,
                IconRegistry.getImage(IconKey.Exclamation),
                "There was a problem restoring this tab",
                false,
                (Consumer<Composite>) content -> {
                    // label
                    Label label = new Label(content, SWT.WRAP);
                    label.setLayoutData(GridDataBuilder.create().grab(true, true).build());
                    label.setText(
                            "Acme Desk could not restore the content of this tab. To"
                                    + " show its content again, please close it and open"
                                    + " a new instance.");
                    // A custom theme supplies the "text-alternate" colour; otherwise the text uses
                    // fixed dark grey RGB (66, 66, 66).
                    label.setForeground(
                            ThemeSettings.INSTANCE.isCustomTheme()
                                    ? Theme.getColor("text-alternate")
                                    : ColorUtils.getColor(66, 66, 66));

                    // button
                    Button closeTabButton = new Button(content, SWT.PUSH);
                    closeTabButton.setText("Close Tab");
                    closeTabButton.setLayoutData(
                            GridDataBuilder.create()
                                    .align(SWT.LEFT, SWT.TOP)
                                    .grab(false, true)
                                    .padding(0, 5)
                                    .build());
                    // Inside the lambda, this is the RestoreErrorPanel, so the listener gets the
                    // panel and not the content composite.
                    closeTabButton.addSelectionListener(new ExpandListener(this));
                });
        new Label(this, SWT.NONE).setLayoutData(GridDataBuilder.create().hint(4, 4).span(1, 1).grab(true, true).build());
    }

    @Override
    public final CompositeBase getState() {
        // The model given at creation is returned as is, so the state reported for this tab is the
        // one that failed to restore.
        return tabModel;
    }
}
