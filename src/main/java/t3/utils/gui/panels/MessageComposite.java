/*
 * Builds a two-column message box, with the style's icon at the top left and the wrapped text
 * filling the rest, all on the style's background colour. The message text is kept in a field
 * alongside the label, so that getSearchEntry always hands out the text currently shown.
 */
package t3.utils.gui.panels;

import org.apache.commons.math3.util.Pair;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.utils.gui.icons.IconRegistry;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;

/**
 * A coloured message box: the style's icon and the wrapped text on the style's background.
 */
public class MessageComposite extends Composite {

    private String message;
    private final Label textLabel;

    public MessageComposite(Composite parent, String message, NotificationStyle style) {
        super(parent, SWT.NONE);
        this.message = message;
        // The two columns are the icon and the text, with spacing only between them.
        setLayout(GridLayoutBuilder.create().numColumns(2).margins(8, 8, 6, 6).spacing(8, 0).build());
        setLayoutData(GridDataBuilder.create().grab(true, false).build());
        setBackground(style.getBackgroundColor());

        Label icon = new Label(this, SWT.NONE);
        icon.setImage(IconRegistry.getImage(style.getIcon()));
        icon.setBackground(style.getBackgroundColor());
        icon.setLayoutData(GridDataBuilder.create().align(SWT.BEGINNING, SWT.BEGINNING).build());

        textLabel = new Label(this, SWT.WRAP);
        textLabel.setText(message);
        textLabel.setBackground(style.getBackgroundColor());
        // A style without a text colour leaves the label with its default foreground.
        if (style.getTextColor() != null) {
            textLabel.setForeground(style.getTextColor());
        }
        // The width hint of 300 gives the wrapping label a width to break lines at, instead of
        // growing to the full length of its text.
        textLabel.setLayoutData(GridDataBuilder.create().grab(true, false).hint(300, SWT.DEFAULT).build());
    }

    /** Shows another message. */
    public void setText(String message) {
        // The field is updated together with the label so that the search entry matches what is on
        // screen.
        this.message = message;
        textLabel.setText(message);
        // Passing true makes the composite recompute the wrapped label's size for the new text.
        layout(true);
    }

    /**
     * The message and its text control, for a settings panel's search index.
     */
    public Pair getSearchEntry() {
        return new Pair(message, textLabel);
    }
}
