package app.eldanex.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;

/**
 * A composite that displays an informational message next to an info icon.
 */
public class InfoMessagePanel extends Composite {

    /**
     * Creates an info message panel.
     *
     * @param parent  the parent composite
     * @param message the message text to display
     */
    public InfoMessagePanel(Composite parent, String message) {
        super(parent, SWT.NONE);
        // Two columns hold the icon and the text; the margins give 10 of horizontal padding and no
        // vertical padding.
        setLayout(GridLayoutBuilder.create()
                .columns(2)
                .margins(10, 0)
                .build());

        Label icon = new Label(this, SWT.NONE);
        // Top-aligned so the icon stays level with the first line when the message wraps to
        // several lines.
        icon.setLayoutData(GridDataBuilder.create()
                .align(SWT.CENTER, SWT.TOP)
                .build());
        icon.setImage(IconRegistry.getImage(IconKey.Info));

        Label label = new Label(this, SWT.WRAP);
        // Grabbing space lets the wrapped label take the rest of the width, so long messages break
        // into lines and are not clipped.
        label.setLayoutData(GridDataBuilder.create()
                .grab(true, true)
                .build());
        label.setText(message);
    }
}
