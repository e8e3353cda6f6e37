package t3.eldanex.gui.support;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import t3.utils.accessibility.AccessibilityUtil;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;

/**
 * The "Raise Support Ticket" form shown in the support panel, below its {@link SupportBar}.
 * <p>
 * A scrolled area holds the ticket title and description, the attachments and a warning banner; the send
 * button sits below it.
 */
final class SupportTicketForm
{
    private static final String ticketTitle = "Raise Support Ticket";
    private static final String ticketDescriptionHint = "What seems to be the problem?";
    /** The ticket-send button label. */
    private static final String sendLabel = "Send";
    /** Component id set on the send button. */
    private static final String sendButtonId = "SUPPORT_TICKET_SEND_BUTTON";
    /** Margin and spacing of the form's parts. */
    private static final int spacing = 10;
    /**
     * Approx. 8-line text area.
     */
    private static final int descriptionLines = 8;
    private static final int descriptionWidth = 100;
    private SupportTicketForm()
    {
    }

    /**
     * Builds the form and returns a refresher that re-scans the application log files (delegating to
     * the {@link AttachmentsSection}).
     */
    static Runnable build(Composite parent)
    {
        AttachmentsSection attachments = buildContent(parent);
        // The send row is added to parent after the scroller, so it stays below the scrolled area
        // and is always visible.
        buildSendButton(parent);
        return attachments::refreshFiles;
    }

    private static AttachmentsSection buildContent(Composite parent)
    {
        // Vertical scrolling only; with horizontal expansion the content takes the client width
        // and wraps to it.
        ScrolledComposite scroller = new ScrolledComposite(parent,SWT.V_SCROLL);
        scroller.setLayoutData(GridDataBuilder.create().grab(true,true).build());
        scroller.setExpandHorizontal(true);
        // The content fills the visible height, and it scrolls once the visible height drops below
        // the minimum height.
        scroller.setExpandVertical(true);
        // Keyboard traversal scrolls the focused control into view.
        scroller.setShowFocusedControl(true);
        Composite content = new Composite(scroller,SWT.NONE);
        content.setLayout(GridLayoutBuilder.create().margins(spacing,spacing).spacing(0,spacing).build());
        scroller.setContent(content);
        // Shared by the attachments section, which runs it after its chips change, and by the
        // resize listener below.
        Runnable resize = () -> resizeMinHeight(scroller,content);

        buildTicketFields(content);
        AttachmentsSection attachments = new AttachmentsSection(content,
                () -> LogFileCollector.forDefaultDirectory().listLogFiles(),resize);
        WarningBanner.create(content);

        // Recompute the content's minimum height whenever the scroller is resized.
        scroller.addListener(SWT.Resize,e -> resize.run());

        return attachments;
    }

    /**
     * Sets the scroller's minimum height to the content's height at the client width, and again if that
     * changed the client width (e.g. by showing or hiding the scrollbar).
     */
    private static void resizeMinHeight(ScrolledComposite scroller, Composite content)
    {
        if (SwtUtils.isDisposed(scroller) || SwtUtils.isDisposed(content)) return;
        int clientWidth = scroller.getClientArea().width;
        // Setting the minimum height can show or hide the vertical scrollbar, which changes the
        // client width. Wrapped content may then have another height, so it is measured once more
        // at the new width. There is no third pass.
        scroller.setMinHeight(content.computeSize(clientWidth,SWT.DEFAULT).y);
        int widthAfter = scroller.getClientArea().width;
        if (widthAfter != clientWidth)
            scroller.setMinHeight(content.computeSize(widthAfter,SWT.DEFAULT).y);
    }

    /**
     * Builds the ticket title and description form.
     */
    private static void buildTicketFields(Composite parent)
    {
        Composite fields = new Composite(parent,SWT.NONE);
        fields.setLayout(GridLayoutBuilder.create().build());
        fields.setLayoutData(GridDataBuilder.create().grab(true,false).build());

        Label titleLabel = new Label(fields,SWT.NONE);
        titleLabel.setText(ticketTitle);
        titleLabel.setLayoutData(GridDataBuilder.create().grab(true,false).build());
        SwtUtils.setHeaderFont(titleLabel);

        Label hint = new Label(fields,SWT.WRAP);
        hint.setText(ticketDescriptionHint);
        hint.setLayoutData(GridDataBuilder.create().grab(true,false).build());

        Text description = new Text(fields,SWT.MULTI|SWT.BORDER|SWT.WRAP|SWT.V_SCROLL);
        // Eight lines of the control's own line height, then scaled.
        int height = SwtUtils.scaleHeight(description.getLineHeight()*descriptionLines);
        // The small width hint keeps the text from widening the form; horizontal grab still makes
        // it fill the row.
        description.setLayoutData(GridDataBuilder.create().grab(true,false).hint(descriptionWidth,height).build());
    }

    /** Builds the send button row at the bottom of the panel. */
    private static void buildSendButton(Composite parent)
    {
        Composite sendRow = new Composite(parent,SWT.NONE);
        sendRow.setLayout(GridLayoutBuilder.create().margins(spacing,spacing).build());
        sendRow.setLayoutData(GridDataBuilder.create().grab(true,false).build());

        SupportButton send = new SupportButton(sendRow,sendLabel,() -> {});
        AccessibilityUtil.setComponentId(send,sendButtonId);
        // Right-aligned within the full-width row.
        send.setLayoutData(GridDataBuilder
                .create().grab(true,false).align(SWT.END,SWT.CENTER).build());
    }

}
