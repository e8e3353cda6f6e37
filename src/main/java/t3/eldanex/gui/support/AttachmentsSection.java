package t3.eldanex.gui.support;

import java.util.List;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.pmw.tinylog.Logger;

import eldanex.gui.chatGPT.PanelStyle;
import t3.utils.accessibility.AccessibilityUtil;
import app.utils.BackgroundTask;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.gui.theming.Theme;

/**
 * The "Attachments" part of the support form: an "Attach application logs" checkbox plus a drop / browse zone
 * (drawn with an upload icon) whose chip row mirrors which log files will be attached.
 * <p>
 * The checkbox gates the listing of the log files ({@link AttachmentSelection#isAttachLogs()}); the listing
 * itself is collected asynchronously through the supplied {@code logFileSupplier}. Re-checking the checkbox
 * restores the dismissed chips.
 * <p>
 * It uses a grid layout, and draws its dashed border with a paint listener. {@link #refreshFiles()}
 * re-collects on demand.
 */
final class AttachmentsSection
{
    private static final String attachmentsTitle = "Attachments";
    private static final String attachLogsLabel = "Attach application logs";
    private static final String dropZoneHint = "Drop files or screenshots here, or browse to upload";
    private static final String attachLogsCheckId = "SUPPORT_TICKET_ATTACH_LOGS_CHECK_BOX";
    /**
     * Name given to the background thread that lists the log files.
     */
    private static final String logThreadName = "Support log files";
    private static final String dropZoneAccentKey = "support-drop-zone-accent";
    /** Blue for the drop zone's border, text and icon. */
    private static final RGB dropZoneAccentColor = new RGB(80,115,214);

    /** Margin of the section. */
    private static final int margin = 10;
    /** Inset of the drop zone's content from its dashed border. */
    private static final int padding = 12;
    /** Corner-radius of the drop zone's dashed border. */
    private static final int cornerRadius = 8;
    /** Size of the upload icon. */
    private static final int arrowSize = 14;
    /**
     * Dash and gap lengths of the border, scaled when painting.
     */
    private static final int dashOn = 6;
    private static final int dashOff = 4;

    private final AttachmentSelection attachments = new AttachmentSelection();
    private final Supplier<List<LogFile>> logFileSupplier;
    /**
     * Kept so focus can fall back to it when the last chip goes.
     */
    private final Button attachLogsCheckbox;
    private final Composite chipContainer;
    /** Invoked after the chip area is re-laid out, so the host scroller can refresh its minimum size. */
    private final Runnable onChanged;
    private final Composite section;

    /**
     * Counter identifying the most recent asynchronous log-file scan. Each {@link #loadFilesAsync()} bumps it on
     * the SWT thread; {@link #applyLoadedFiles(int,List)} discards any result whose id is no longer current, so
     * when several refreshes overlap only the newest result is applied.
     */
    private int loadRequestId;

    AttachmentsSection(Composite parent,Supplier<List<LogFile>> logFileSupplier,Runnable onChanged)
    {
        this.logFileSupplier = logFileSupplier;
        this.onChanged = onChanged;
        section = new Composite(parent,SWT.NONE);
        section.setLayout(GridLayoutBuilder.create().margins(margin,margin).build());
        section.setLayoutData(GridDataBuilder.create().grab(true,false).build());
        section.addPaintListener(e -> SwtUtils.paintBackground(e.gc,section,PanelStyle.SECTION));
        Label attachmentsLabel = new Label(section,SWT.NONE);
        attachmentsLabel.setText(attachmentsTitle);
        attachmentsLabel.setLayoutData(GridDataBuilder.create().grab(true,false).build());
        SwtUtils.setHeaderFont(attachmentsLabel);
        attachLogsCheckbox = createCheckbox();
        chipContainer = createDropZone();
    }

    private Button createCheckbox()
    {
        Button checkbox = new Button(section,SWT.CHECK);
        checkbox.setText(attachLogsLabel);
        // Starts from the selection's default, which is on.
        checkbox.setSelection(attachments.isAttachLogs());
        checkbox.setLayoutData(GridDataBuilder.create().grab(true,false).build());
        AccessibilityUtil.setComponentId(checkbox,attachLogsCheckId);
        checkbox.addListener(SWT.Selection,e -> onAttachLogsToggled(checkbox.getSelection()));
        return checkbox;
    }

    /**
     * Creates the dashed upload/browse zone.
     *
     * @return the composite that holds the attachment chips (laid out by {@link ChipFlowLayout})
     */
    private Composite createDropZone()
    {
        // Resolved once; the paint listener and the hint label keep using this Color.
        Color accent = Theme.getColor(dropZoneAccentKey,dropZoneAccentColor);
        Composite zone = new Composite(section,SWT.NONE);
        zone.setLayout(GridLayoutBuilder.create().margins(padding,padding).extraMargins(0,0,17,0).build());
        zone.setLayoutData(GridDataBuilder.create().grab(true,false).build());
        zone.addPaintListener(e -> paintDropZone(e.gc,zone.getClientArea(),accent));

        Label hint = new Label(zone,SWT.CENTER|SWT.WRAP);
        hint.setText(dropZoneHint);
        hint.setForeground(accent);
        hint.setLayoutData(GridDataBuilder.create().grab(true,false).build());
        // The chips, laid out by ChipFlowLayout.
        Composite chips = new Composite(zone,SWT.NONE);
        // Every child of this composite is a chip; rebuildChips and ChipFlowLayout rely on that.
        chips.setLayout(new ChipFlowLayout());
        chips.setLayoutData(GridDataBuilder.create().grab(true,false).build());
        return chips;
    }

    /** Draws the zone's dashed rounded border and an upload icon at the top centre. */
    private static void paintDropZone(GC gc,Rectangle area,Color accent)
    {
        int arc = SwtUtils.scaleX(cornerRadius);
        gc.setAntialias(SWT.ON);
        gc.setForeground(accent);
        gc.setLineDash(new int[]{SwtUtils.scaleX(dashOn),SwtUtils.scaleX(dashOff)});
        gc.drawRoundRectangle(area.x,area.y,area.width-1,area.height-1,arc,arc);
        // Back to solid lines so the upload icon is not dashed.
        gc.setLineStyle(SWT.LINE_SOLID);
        drawUploadIcon(gc,area);
    }

    /** Draws a small upload icon (an arrow over an open tray) at the top centre of the zone. */
    private static void drawUploadIcon(GC gc,Rectangle area)
    {
        // At 100% scale s is 14, so head is 3. The shaft runs from top to top+9, and the tray's
        // sides run from top+7 down to top+14.
        int s = SwtUtils.scaleX(arrowSize);
        int left = area.x+(area.width-s)/2;
        int top = area.y+SwtUtils.scaleY(padding);
        int cx = left+s/2;
        int bottom = top+s;
        int head = s/4; // arrowhead half-width and length
        int mid = top+s/2; // top of the tray's sides
        gc.drawLine(cx,top,cx,top+(2*s)/3); // vertical shaft
        gc.drawLine(cx,top,cx-head,top+head); // left barb
        gc.drawLine(cx,top,cx+head,top+head); // right barb
        gc.drawPolyline(new int[]{left,mid,left,bottom,left+s,bottom,left+s,mid}); // open-top tray
    }

    private void onAttachLogsToggled(boolean attachLogs)
    {
        // The selection changes first so the chips update at once from the current listing:
        // emptied when off, dismissed chips restored when on. Only then does refreshFiles run, and
        // it starts no scan while off.
        attachments.setAttachLogs(attachLogs);
        rebuildChips();
        refreshFiles(); // scans only while attaching logs
    }

    /** Re-collects the log files when the checkbox is on; the chip row is rebuilt once they arrive. */
    void refreshFiles()
    {
        // Nothing is scanned while logs are not attached or once the section is disposed.
        if (!attachments.isAttachLogs() || SwtUtils.isDisposed(section)) return;
        loadFilesAsync();
    }

    /**
     * Runs the log-file scan off the SWT thread.
     * The result is applied on the SWT thread via {@link SwtUtils#asyncExec} carrying the request id taken on
     * the caller's thread, so {@link #applyLoadedFiles(int,List)} discards any result that a later refresh
     * superseded.
     */
    private void loadFilesAsync()
    {
        // Incremented on the SWT thread before the task starts; the captured copy identifies this
        // request.
        int requestId = ++loadRequestId;
        new BackgroundTask(() -> {
            // Runs off the SWT thread; loadFiles turns a RuntimeException into an empty list.
            List<LogFile> files = loadFiles();
            // The cast fixes the lambda's target type for asyncExec.
            SwtUtils.asyncExec(section,(Runnable)() -> applyLoadedFiles(requestId,files));
        },logThreadName).start();
    }

    /** Installs {@code files} as the available list and rebuilds the chips &mdash; only if it is the newest. */
    private void applyLoadedFiles(int requestId,List<LogFile> files)
    {
        // A result superseded by a later refresh is dropped. The newest result is applied even if
        // logs were turned off in the meantime; attachedFiles then stays empty.
        if (requestId != loadRequestId) return;
        attachments.setAvailableFiles(files);
        rebuildChips();
    }

    /** Delegates the file listing to the supplier, logging a failure and returning an empty list. */
    private List<LogFile> loadFiles()
    {
        // Only RuntimeException is caught; an Error escapes the background task and no result is
        // applied.
        try
        {
            return logFileSupplier.get();
        }
        catch (RuntimeException e)
        {
            Logger.error(e,"Could not list the log files for the support ticket");
            return List.of();
        }
    }

    /** Recreates the chip row from {@link AttachmentSelection#attachedFiles()}. */
    private void rebuildChips()
    {
        if (SwtUtils.isDisposed(chipContainer)) return;
        // Remember which chip had keyboard focus (its index) before the widgets are recreated.
        int focusIndex = focusedChipIndex();
        // Chips are never reused; all are disposed and recreated from the selection.
        for (Control child : chipContainer.getChildren())
            child.dispose();
        for (LogFile file : attachments.attachedFiles())
            new SupportChip(chipContainer,file.displayName(),() -> onChipDismissed(file));
        chipContainer.requestLayout();
        // Runs after requestLayout so the scroller can recompute its minimum height for the new
        // chip row.
        onChanged.run();
        // Focus moves to the chip now at the same index, or the last chip if there are fewer,
        // or to the checkbox when there are none.
        if (focusIndex >= 0)
            restoreFocus(focusIndex);
    }

    /** The index of the chip that currently holds keyboard focus, or -1 when none does. */
    private int focusedChipIndex()
    {
        Control[] children = chipContainer.getChildren();
        for (int i = 0; i < children.length; i++)
        {
            if (children[i].isFocusControl())
                return i;
        }
        return -1;
    }

    private void restoreFocus(int index)
    {
        Control[] children = chipContainer.getChildren();
        // The index is clamped to the last chip, so removing the third of three chips focuses the
        // new second one, at index 1.
        if (children.length > 0)
            children[Math.min(index,children.length-1)].setFocus();
        else if (!SwtUtils.isDisposed(attachLogsCheckbox))
            attachLogsCheckbox.setFocus();
    }

    private void onChipDismissed(LogFile file)
    {
        // The rebuild disposes the dismissed chip, whose callback is still running.
        attachments.dismiss(file);
        rebuildChips();
    }
}
