/*
 * Extends the JFace message dialog with three behaviours: an optional factory that builds a custom
 * message area in place of the standard label, a button bar whose creation order follows the
 * platform, and lookup of buttons by their label text. Construction stores the factory and icon
 * type. JFace then calls configureShell, createMessageArea and createButtonsForButtonBar while
 * building the window, and the overridden createButton records each button it creates.
 */
package t3.utils.gui.connection;

import java.util.HashMap;
import java.util.function.Function;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import app.utils.PlatformUtils;
import t3.utils.swt.SwtUtils;

public class CustomMessageDialog extends MessageDialog {
    /**
     * Takes the composite built in createMessageArea and must return a Control created inside it;
     * null selects the standard message area.
     */
    private final Function messageAreaFactory;
    private final int iconType;

    /**
     * Maps each label to its button and is filled by createButton; when two buttons share a label,
     * only the last one created is kept.
     */
    private final HashMap buttonsByLabel = new HashMap<>();

    public CustomMessageDialog(Shell parentShell, String dialogTitle, Image dialogTitleImage, String dialogMessage,
            int dialogImageType, String[] dialogButtonLabels, int defaultIndex) {
        this(parentShell, dialogTitle, dialogTitleImage, dialogMessage, dialogImageType, dialogButtonLabels,
                defaultIndex, null);
    }

    public CustomMessageDialog(Shell parentShell, String dialogTitle, Image dialogTitleImage, String dialogMessage,
            int dialogImageType, String[] dialogButtonLabels, int defaultIndex, Function messageAreaFactory) {
        super(parentShell, dialogTitle, dialogTitleImage, dialogMessage, dialogImageType, dialogButtonLabels,
                defaultIndex);
        this.messageAreaFactory = messageAreaFactory;
        this.iconType = dialogImageType;
    }

    @Override
    public Image getImage() {
        // Question-type dialogs always show the question icon.
        if (this.iconType == QUESTION || this.iconType == CONFIRM || this.iconType == QUESTION_WITH_CANCEL) {
            return this.getQuestionImage();
        }
        return super.getImage();
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        // Positions the new shell relative to the parent shell after JFace has configured it.
        SwtUtils.alignToParent(this.getParentShell(), shell);
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        String[] labels = this.getButtonLabels();
        int defaultButtonIndex = this.getDefaultButtonIndex();

        boolean windows = PlatformUtils.isWindows();
        Button[] buttons = new Button[labels.length];

        // Non-default buttons are created left to right on Windows and right to left elsewhere.
        // The default button is created last, and the buttons after it are then moved to the end
        // so it lands in its own slot. Example with labels A, B, C and default 1: Windows creates
        // A, C, then B, and moving C gives A, B, C; elsewhere it creates C, A, then B, and moving
        // A gives C, B, A.
        int startInclusive = windows ? 0 : labels.length - 1;
        int endInclusive = windows ? labels.length - 1 : 0;
        for (int i = startInclusive;
                windows ? i <= endInclusive : i >= endInclusive;
                i += windows ? 1 : -1) {
            if (i != defaultButtonIndex) {
                buttons[i] = this.createButton(parent, i, labels[i], false);
            }
        }

        if (defaultButtonIndex >= 0) {
            this.createButton(parent, defaultButtonIndex, labels[defaultButtonIndex], true);
            if (defaultButtonIndex >= 0) {
                startInclusive = windows ? defaultButtonIndex + 1 : defaultButtonIndex - 1;
                endInclusive = windows ? labels.length - 1 : 0;
                for (int i = startInclusive;
                        windows ? i <= endInclusive : i >= endInclusive;
                        i += windows ? 1 : -1) {
                    // Only non-default slots are reached here, so each one holds a button from the
                    // first loop.
                    buttons[i].moveBelow(null);
                }
            }
        }
    }

    @Override
    protected Button createButton(Composite composite, int id, String label, boolean isDefault) {
        Button button = super.createButton(composite, id, label, isDefault);
        this.buttonsByLabel.put(label, button);
        return button;
    }

    public Button getButton(String label) {
        return (Button) this.buttonsByLabel.get(label);
    }

    @Override
    protected Control createMessageArea(Composite parent) {
        if (this.messageAreaFactory == null) {
            return super.createMessageArea(parent);
        }

        // With a custom factory the icon label is built here, and the image background is matched
        // to the label's background.
        Image image = this.getImage();
        if (image != null) {
            this.imageLabel = new Label(parent, SWT.NONE);
            image.setBackground(this.imageLabel.getBackground());
            this.imageLabel.setImage(image);
            GridDataFactory.fillDefaults().align(SWT.CENTER, GridData.BEGINNING).applyTo(this.imageLabel);
        }

        Composite composite = new Composite(parent, SWT.NONE);
        GridLayoutFactory.fillDefaults().applyTo(composite);
        GridData data = GridDataFactory.fillDefaults().create();
        if (image == null) {
            // Without an icon, the composite also takes the grid column the icon would have used.
            ++data.horizontalSpan;
        }

        composite.setLayoutData(data);
        // The factory result is laid out to fill horizontally with a width hint of 300 dialog
        // units. The parent is returned, not the message control.
        Control messageArea = (Control) this.messageAreaFactory.apply(composite);
        GridDataFactory.fillDefaults()
                .align(SWT.FILL, SWT.BEGINNING)
                .grab(true, false)
                .hint(this.convertHorizontalDLUsToPixels(300), SWT.DEFAULT)
                .applyTo(messageArea);
        return parent;
    }
}
