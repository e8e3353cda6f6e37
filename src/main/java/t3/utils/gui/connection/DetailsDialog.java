/*
 * Shows a modal, resizable message dialog with an icon and a wrapping summary label on top, a
 * read-only styled text with the message, then optional custom and copy buttons followed by
 * caller-labelled buttons. The static show methods build the dialog from MessageOptions and return
 * open()'s result, which buttonPressed sets to the pressed button's id. When the options carry
 * context text and the message is non-empty, the styled text starts hidden behind a show/hide
 * details label, and toggleDetails expands or collapses it. Widgets are built in createDialogArea
 * and createButtonsForButtonBar, while their text is filled in afterCreate.
 */
package t3.utils.gui.connection;

import com.google.common.base.Strings;

import java.util.stream.Stream;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import app.utils.PlatformUtils;
import app.utils.ThrowableUtils;
import app.utils.ClipboardUtil;
import t3.utils.accessibility.AccessibilityUtil;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;

/**
 * Message dialog with "copy to clipboard" button and ability to show/hide details.
 */
public class DetailsDialog extends AutoSizedDialog {

    /**
     * Negative ids keep these two buttons apart from the caller buttons, whose ids run from 0 to
     * n-1 in addButtons.
     */
    private static final int COPY_BUTTON_ID   = -1024;
    private static final int CUSTOM_BUTTON_ID = -1025;

    /**
     * Swapped into the toggle label by toggleDetails; the leading triangle shows whether the
     * details are open.
     */
    private static final String HIDE_DETAILS_TEXT = "\u25BC Hide details"; //$NON-NLS-1$
    private static final String SHOW_DETAILS_TEXT = "\u25B6 Show details"; //$NON-NLS-1$

    /**
     * Key handed to AccessibilityUtil.addNameAndValue for the summary label.
     */
    private static final String SUMMARY_LABEL_KEY = "DIALOG_SUMMARY_LABEL"; //$NON-NLS-1$

    /**
     * Used both as the wrap width hint of the summary label and as the width hint of the toggled
     * details text.
     */
    private static final int DETAILS_WIDTH = 480;
    /**
     * Fixed height hint of the details text when it sits behind the toggle.
     */
    private static final int DETAILS_HEIGHT = 200;

    private final MessageDialogIcon    icon;
    /**
     * Holds the context text from the options, or null; a non-null value switches on the summary
     * wrap hint, the resize in create and the combined clipboard format.
     */
    private final String               details;
    private final String               summaryText;
    private final StyledString         message;
    private final String               title;

    protected Image                    image;
    protected Label                    summaryLabel;
    protected StyledText               detailsText;

    private Label                      detailsToggle;
    /**
     * Starts false to match the details text, which is created hidden.
     */
    private boolean                    detailsVisible = false;
    /**
     * Button ids are indices into this array.
     */
    private String[]                   buttonLabels;

    //-----------------------------------------------------------------
    // Public API
    //-----------------------------------------------------------------

    /**
     * Convenience instance of Builder for ease of use.
     *
     */
    public static MessageOptions builder() {
        // Returns a new options object on each call for the caller to fill in.
        return new MessageOptions();
    }

    /**
     * Show message.
     *
     * @param options see static builder() method
     */
    public static int showMessage(Shell parent, String title, String message, MessageOptions options) {
        DetailsDialog d = new DetailsDialog(parent, title, message, options);
        // Blocks until the dialog closes because the constructor sets block-on-open; the result is
        // the return code set in buttonPressed.
        return d.open();
    }

    public static int showStyledMessage(Shell parent, String title, StyledString message, MessageOptions options) {
        DetailsDialog d = new DetailsDialog(parent, title, message, options);
        return d.open();
    }

    //-----------------------------------------------------------------
    // Internal API
    //-----------------------------------------------------------------

    private boolean useLastAsDefault = true;
    /**
     * These defaults are overwritten from the options by the constructor on every construction
     * path.
     */
    private boolean showCopyButton = true;
    private boolean showCustomButton = false;
    private String customButtonLabel = "Ask AI Helper"; //$NON-NLS-1$
    private Runnable customAction = null;

    public DetailsDialog(Shell p,
            String title,
            StyledString message,
            MessageOptions options) {
        super(p);
        setBlockOnOpen(true);
        setShellStyle(SWT.APPLICATION_MODAL | SWT.TITLE | SWT.CLOSE | SWT.RESIZE);
        // A non-null help text from the options replaces the title; a null result ends up as an
        // empty title.
        String t = options.helpText != null
            ? options.helpText
            : title;
        this.title = Strings.nullToEmpty(t);
        setTitle(this.title);
        icon = options.severity;
        // Details are exactly the context text, or null when none was given.
        if (options.contextText != null) {
            details = options.contextText;
        } else {
            details = null;
        }
        // The summary shows the context text when present and otherwise the raw title argument,
        // not the help text.
        summaryText = Strings.nullToEmpty(options.contextText != null
                ? options.contextText
                : title);
        this.message = message;
        this.image = icon.getImage(p);
        this.useLastAsDefault = options.cancellable;
        this.showCopyButton  = options.showAiHelper;
        // Cloned so later changes to the options' array do not alter this dialog's buttons.
        this.buttonLabels = options.buttonLabels.clone();
        this.showCustomButton = options.copyable;
        this.customButtonLabel = Strings.nullToEmpty(options.aiButtonLabel);
        this.customAction = options.onAiRequest;
    }

    public DetailsDialog(Shell p,
            String title,
            String message,
            MessageOptions options) {
        // A null message becomes an empty, unstyled StyledString.
        this(p, title, new StyledString(Strings.nullToEmpty(message)), options);
    }

    @Override
    public void create() {
        super.create();
        if (details != null) {
            // Only dialogs with context text go through resizeToContent once their widgets exist.
            resizeToContent();
        }
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);
        // Set the layout and grid data. Set minimum width.
        // Height is auto-calculated.
        container.setLayoutData(GridDataBuilder.fillDefaults().align(SWT.FILL, SWT.FILL)
                .grab(true, true)
                .minSize(550, SWT.DEFAULT)
                .create());


        // Two columns: the icon sits in the first and the summary in the second, while the toggle
        // row and the details text fill both.
        container.setLayout(GridLayoutBuilder.swtDefaults()
                .numColumns(2)
                .margins(10, 10)
                .create());

        // Create the image
        Label imageLabel = new Label(container, SWT.NONE);
        imageLabel.setImage(image);
        imageLabel.setLayoutData(GridDataBuilder.swtDefaults()
                .align(SWT.BEGINNING, SWT.CENTER)
                .indent(10, 0)
                .create());

        // Create input message label (when showing details, give it a width hint to specify max wrap
        // width)
        summaryLabel = new Label(container, SWT.WRAP);
        GridDataBuilder.Defaults labelGridData = GridDataBuilder.swtDefaults()
                .grab(true, false)
                .align(SWT.BEGINNING, SWT.CENTER);
        // With context text the label gets a 480-pixel width hint, so long summaries wrap instead
        // of widening the dialog.
        if (details != null) {
            labelGridData.hint(DETAILS_WIDTH, SWT.DEFAULT);
        }
        summaryLabel.setLayoutData(labelGridData.create());
        AccessibilityUtil.addNameAndValue(summaryLabel, SUMMARY_LABEL_KEY);
        if (details != null) {
            // Set here for the context case; afterCreate sets the same text again for every
            // dialog.
            summaryLabel.setText(summaryText);
        }

        // With details, the text is built hidden behind a toggle; otherwise it is shown at once. A
        // dialog with context text but an empty message takes the second branch.
        if (hasDetails()) {
            createDetailsToggle(container);
        } else {
            createDetailsText(container);
        }
        return container;
    }

    /**
     * @return the preferred size of the details text.
     */
    protected Point computeDetailsTextSize() {
        // Width grows by 5 per character of the longest line and height by 15 per line, and each
        // is clamped. For a message of 3 lines whose longest line has 40 characters, width is 100
        // + 200 = 300 and height is 60 + 45 = 105.
        String[] lines = message.getString().split("\\n");
        int cols = Stream.of(lines).map(String::length).max(Integer::compareTo).get();

        return new Point(
            clamp(100, 100 + cols * 5, 600),
            clamp(100, 60 + lines.length * 15, 300)
        );
    }

    @Override
    protected void afterCreate() {
        super.afterCreate();
        // Runs for every dialog after the widgets exist, so the summary always ends up showing
        // summaryText.
        summaryLabel.setText(summaryText);
        if (!SwtUtils.isDisposed(this.detailsText)) {
            // The plain text goes in first, then the style ranges, which refer to offsets in that
            // text.
            this.detailsText.setText(message.getString());
            this.detailsText.setStyleRanges(message.getStyleRanges());

        }
        // Re-lays out the parent and all its children so the sizes of the new text take effect.
        summaryLabel.getParent().layout(true, true);
    }

    private boolean hasDetails() {
        // True only when context text exists and the message has characters to reveal.
        return details != null && !Strings.isNullOrEmpty(message.getString());
    }

    private void createDetailsText(Composite container) {
        detailsText = new StyledText(
                container,
                SWT.BORDER | SWT.READ_ONLY | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
        // The layout data depends on hasDetails, so the toggle case gets fixed hints.
        detailsText.setLayoutData(createDetailsLayoutData());
        // EnterKeyListener, added next, runs okPressed on Return, so Enter inside the read-only
        // text still acts on the dialog.
        detailsText.setMargins(5, 5, 5, 5);
        // Make it so the OK button is triggered even when "Enter" is pressed
        // within the
        // text box
        detailsText.addKeyListener(new EnterKeyListener(this));
    }

    private GridData createDetailsLayoutData() {
        GridData result;
        if (hasDetails()) {
            // Behind the toggle the text gets fixed hints of 480 by 200; when shown directly it is
            // sized from the message by computeDetailsTextSize. In both cases it spans the two
            // columns.
            result = GridDataBuilder.swtDefaults().grab(true, true).hint(DETAILS_WIDTH, DETAILS_HEIGHT)
                    .span(2, 1)
                    .create();
        } else {
            Point size = computeDetailsTextSize();
            result = GridDataBuilder.swtDefaults().grab(true, true).sizeHint(size).span(2, 1).create();
        }
        return result;
    }

    private void createDetailsToggle(Composite container) {
        // Blank
        new Label(container, SWT.NONE);
        // An empty label fills the icon column first, so the toggle lines up under the summary.
        detailsToggle = new Label(container, SWT.NONE);
        detailsToggle.setLayoutData(GridDataBuilder.swtDefaults().align(SWT.BEGINNING, SWT.CENTER)
                .grab(true, false)
                .create());
        detailsToggle.setText(SHOW_DETAILS_TEXT);
        // A hand cursor marks the label as clickable.
        detailsToggle.setCursor(detailsToggle.getDisplay().getSystemCursor(SWT.CURSOR_HAND));
        // Whenever the user clicks the disclosure, toggle details field.
        detailsToggle.addMouseListener(new MouseUpForwarder(this));
        // Don't use details text at first
        createDetailsText(container);
        ((GridData) detailsText.getLayoutData()).exclude = true;
        // Excluding the text from the grid layout and hiding it are both needed: exclude alone
        // leaves it drawn, and invisibility alone still reserves its space.
        detailsText.setVisible(false);
    }

    final void toggleDetails() {
        // Does nothing once either widget is disposed, for example after the dialog has closed.
        if (SwtUtils.isDisposed(this.detailsText) || SwtUtils.isDisposed(this.detailsToggle)) {
            return;
        }
        detailsVisible = !detailsVisible;
        ((GridData) detailsText.getLayoutData()).exclude = !detailsVisible;
        // Layout exclusion, visibility and the label text all follow the flipped flag, and
        // resizeToContent then fits the dialog to the new content.
        detailsText.setVisible(detailsVisible);
        detailsToggle.setText(
                detailsVisible
                    ? HIDE_DETAILS_TEXT
                    : SHOW_DETAILS_TEXT);
        resizeToContent();
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Create custom utility button, if supplied.
        // Create copy button.
        if (showCustomButton) {
            // The custom button is created before the copy button, and both come before the
            // caller's buttons.
            createButton(parent, CUSTOM_BUTTON_ID, customButtonLabel, false);
        }
        if (showCopyButton) {
            createButton(parent, COPY_BUTTON_ID, "Copy to clipboard", false);
        }
        if (showCustomButton || showCopyButton) {
            // layoutButtonBar runs only when at least one extra button was added.
            layoutButtonBar(parent);
        }
        // Create normal dialog buttons
        addButtons(parent, buttonLabels);
        // Button id 0 belongs to the first caller label. Focus is set through asyncExec so it
        // happens after the current event work, and the disposed check covers a dialog that closed
        // before the call runs.
        Button focus = this.getButton(0);
        if (focus != null) {
            SwtUtils.asyncExec(() -> {
                if (!SwtUtils.isDisposed(focus)) {
                    focus.setFocus();
                }
            });
        }
    }

    /**
     * Copies the message of the dialog into clip board
     */
    private void copyMessageToClipboard() {
        try {
            ClipboardUtil.copyText( buildClipboardText() );
        }
        catch (final Exception ex) {
            // On failure an error dialog is shown and the exception is logged, and the early
            // return skips the success message.
            MessageDialogs.showThrowableError(getShell(), "Error", "Failed to copy message to clipboard.", ex);
            Logger.warn(ex);
            return;
        }

        MessageDialog.openInformation(getShell(), "Copy Message", "The message was copied to the clipboard.");
   }


    @Override
    protected void buttonPressed(int buttonId) {
        if (buttonId == COPY_BUTTON_ID) {
            // Copying leaves the dialog open.
            copyMessageToClipboard();
        } else if (buttonId == CUSTOM_BUTTON_ID) {
            // The custom action runs when one is set, and the dialog then closes with the custom
            // button's id as its return code.
            if (customAction != null) {
                customAction.run();
            }
            setReturnCode(buttonId);
            close();
        } else {
            // Any other id, including each caller button, closes the dialog and becomes open()'s
            // result.
            setReturnCode(buttonId);
            close();
        }
    }

    private String buildClipboardText() {
        if (details == null) {
            return message.getString();
        }
        // With context text, the title, details and message are combined by
        // ThrowableUtils.formatDetails; otherwise only the message text is copied.
        return ThrowableUtils.formatDetails(this.title, details, message.getString());
    }

    private int clamp(int min, int x, int max) {
        // Bounds are inclusive: clamp(100, 300, 600) gives 300 and clamp(100, 80, 600) gives 100.
        if (x <= min) {
            return min;
        }
        if (x >= max) {
            return max;
        }
        return x;
    }

    private void addButtons(Composite parent, String[] buttonLabelsRightToLeft) {
        // Button ids always equal the label index; only the creation order and the default choice
        // depend on the platform. With labels {A, B}: elsewhere A is created first (id 0,
        // default), then B; on Mac with useLastAsDefault, B is created first (id 1, default), then
        // A, and without it neither is default, since -1 matches no index.
        boolean onMac = PlatformUtils.isMac();
        int defaultButtonIndex = 0;
        int count = buttonLabelsRightToLeft.length;
        if (onMac) {
            if (useLastAsDefault) {
                // translate index from Mac to Windows order
                defaultButtonIndex = count - 1;
            } else {
                defaultButtonIndex = -1;
            }
        }
        if (onMac) {
            for (int i = 0; i < count; i++) {
                int index = (count - 1) - i;
                createButton(parent, index, buttonLabelsRightToLeft[index], (defaultButtonIndex == index));
            }
        } else {
            for (int i = 0; i < count; i++) {
                createButton(parent, i, buttonLabelsRightToLeft[i], (defaultButtonIndex == i));
            }
        }
        this.buttonLabels = buttonLabelsRightToLeft;
    }

    @Override
    protected void okPressed() {
        // Adds no behaviour of its own; EnterKeyListener calls it when Return is pressed in the
        // details text.
        super.okPressed();
    }
}
