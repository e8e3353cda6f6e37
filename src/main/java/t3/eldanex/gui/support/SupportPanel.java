package t3.eldanex.gui.support;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.pmw.tinylog.Logger;

import t3.eldanex.gui.chatGPT.context.UndockableTab;
import t3.eldanex.gui.chatGPT.context.WindowConfig;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;

/**
 * The "Studio 3T Support" panel: a bar at the top with a pop-out button and the support ticket form
 * below.
 * <p>
 * Pressing the pop-out button opens the form in its own window; pressing it again docks the form back
 * into this panel.
 * <p>
 * The pop-out window is the reusable {@link UndockableTab}, configured by {@link #undockedWindowConfig}.
 */
public class SupportPanel extends Composite
{
    /** The title of the panel's pop-out window. */
    public static final String PANEL_TITLE = "Studio 3T Support";

    public static final WindowConfig undockedWindowConfig = new WindowConfig("Support_Panel_UnDocked_Window",400,400,600);

    private final SupportPanelCallbacks host;
    private final Composite contentArea;
    private final SupportBar dockButton;
    private final UndockableTab poppedOutWindow;
    /** Re-scans the log files and re-lays out the form; see {@link #refreshAttachments()}. */
    private final Runnable attachmentsRefresher;

    private boolean poppedOut;

    public SupportPanel(Composite parent,SupportPanelCallbacks callbacks)
    {
        super(parent,SWT.NONE);
        // The host supplies the close action and the actions run after popping out or docking
        // back.
        this.host = callbacks;
        setLayout(GridLayoutBuilder.create().spacing(0,0).build());
        setLayoutData(GridDataBuilder.create().grab(true,true).build());

        contentArea = new Composite(this,SWT.NONE);
        contentArea.setLayout(GridLayoutBuilder.create().spacing(0,0).build());
        contentArea.setLayoutData(GridDataBuilder.create().grab(true,true).build());
        // The bar's pop-out button toggles docking; the close action comes from the host.
        dockButton = new SupportBar(contentArea,this::toggleDocking, this.host.closeAction());
        Composite attachmentsComposite = new Composite(contentArea,SWT.NONE);
        attachmentsComposite.setLayout(GridLayoutBuilder.create().spacing(0,0).build());
        attachmentsComposite.setLayoutData(GridDataBuilder.create().grab(true,true).build());
        // Only the refresher is kept; the form's widgets live under attachmentsComposite.
        attachmentsRefresher = SupportTicketForm.build(attachmentsComposite);
        // poppedOut changes only through these two callbacks, so it follows what the window
        // reports rather than what was requested.
        poppedOutWindow = new UndockableTab(contentArea,PANEL_TITLE,undockedWindowConfig,
                this::onPoppedOut,this::onDockedBack);
        // The pop-out shell is closed together with this panel.
        addDisposeListener(e -> poppedOutWindow.disposeShell());
    }

    /** True while the form lives in its own pop-out window, false while it is docked in this panel. */
    public boolean isPoppedOut()
    {
        return poppedOut;
    }

    /** Re-scans the application log files and re-lays out the form, unless the panel is disposed. */
    public void refreshAttachments()
    {
        if (!SwtUtils.isDisposed(this))
            attachmentsRefresher.run();
    }

    /** Activates the pop-out window and traces whether that succeeded. */
    public void onPopOutActivated()
    {
        boolean activated = poppedOutWindow.activate();
        Logger.trace("Support panel popped-out window activation: {0}",activated);
    }

    private void toggleDocking()
    {
        // Toggling a disposed panel does nothing.
        if (SwtUtils.isDisposed(this)) return;
        if (poppedOut)
        {
            poppedOutWindow.dock();
        }
        else
            poppedOutWindow.open(getDisplay());
        // Checked again after opening or docking, because laying out a disposed composite throws.
        if (!SwtUtils.isDisposed(this))
            layout(true,true);
    }

    private void onPoppedOut()
    {
        poppedOut = true;
        // Local state and the bar's button are updated before the host is told.
        dockButton.setPoppedOut(true);
        host.poppedOutAction().run();
    }

    private void onDockedBack()
    {
        poppedOut = false;
        dockButton.setPoppedOut(false);
        host.dockedAction().run();
    }
}
