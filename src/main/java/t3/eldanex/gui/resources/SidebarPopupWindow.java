/*
 * Popup tool shell that borrows a sidebar pane's content while it is open. createContents wraps
 * the content in a bordered PaneContent and reparents it there, remembering the old parent.
 * configureShell installs two ways to close: a deferred check after the shell deactivates, and a
 * display-wide mouse-down filter for clicks outside. close moves the content back, notifies the
 * PaneLifecycle, and marks the pane recently closed for a while. Size and position come from the
 * anchor rectangle and the main window's bounds.
 */
package t3.eldanex.gui.resources;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;
import org.pmw.tinylog.Logger;

import app.eldanex.gui.AppWindow;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.gui.theming.Theme;

/**
 * Popup shell that temporarily reparents a sidebar pane's content into itself
 * and closes when the user clicks or switches outside of it.
 */
public class SidebarPopupWindow extends Window {

    private Composite paneContent;
    private Composite originalParent;
    protected final Rectangle anchorBounds;
    private final PaneLifecycle lifecycle;

    protected SidebarPopupWindow(
        Shell parentShell,
        Composite inPaneContent,
        Rectangle inAnchorBounds,
        int inAnchorGap,
        Runnable inOnClose)
    {
        // Wraps the plain close callback in a RunnableLifecycle and delegates to the lifecycle
        // constructor.
        this(parentShell, inPaneContent, inAnchorBounds, inAnchorGap, new RunnableLifecycle(inOnClose));
    }

    SidebarPopupWindow(
        Shell parentShell,
        Composite inPaneContent,
        Rectangle inAnchorBounds,
        int inAnchorGap,
        PaneLifecycle inLifecycle)
    {
        super(parentShell);
        // JFace reads the shell style when it creates the shell, so this must be set before open.
        setShellStyle(SWT.TOOL | SWT.NO_TRIM | SWT.RESIZE);
        this.paneContent = inPaneContent;
        this.anchorBounds = inAnchorBounds;
        this.lifecycle = inLifecycle;
    }

    // Put the contents in a PaneContent with a border,
    // then re-locate the original controls into this wrapper.
    @Override
    protected Control createContents(Composite parent) {
        Composite wrapper = new PaneContent(this, parent, SWT.NONE, this);
        wrapper.setLayout(GridLayoutBuilder.fillDefaults().extendedMargins(0, 1, 1, 1).create());
        wrapper.setLayoutData(GridDataBuilder.fillDefaults().grab(true, true).create());
        wrapper.addPaintListener(e ->
            SwtUtils.paintSmoothBorder(e.gc, wrapper,
                    Theme.getColor("smooth-border", Display.getDefault().getSystemColor(SWT.COLOR_GRAY)),
                    true, true, false, true));

        attachContent(wrapper);

        return wrapper;
    }

    /**
     * Moves the pane content into the given wrapper, remembering its original parent.
     */
    protected void attachContent(Composite wrapper) {
        // The parent is captured before setParent so that restoreContent can put the content back
        // later.
        originalParent = paneContent.getParent();
        paneContent.setParent(wrapper);
    }

    protected void restoreContent() {
        // If the old parent is gone, the content stays in the wrapper and is disposed together
        // with the popup shell.
        if (!SwtUtils.isDisposedOrNull(originalParent)) {
            paneContent.setParent(originalParent);
        }
    }

    // Handle closing when user clicks outside of this window.
    // Use dual approach: shell deactivation tracking + mouse click detection.

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        Display display = newShell.getDisplay();
        hookShellActivation(newShell, display);
        installFocusFilter(newShell, display);
    }

    private void hookShellActivation(Shell newShell, Display display) {
        newShell.addListener(SWT.Deactivate, e -> {
            // Deferred with asyncExec so the check runs after the deactivate event is dispatched,
            // when the shell taking activation can be read.
            display.asyncExec(() -> checkActiveShell(newShell, display));
        });
    }

    private void checkActiveShell(Shell newShell, Display display) {
        if (newShell.isDisposed()) return;
        Shell activeShell = display.getActiveShell();
        // A null active shell gets one more deferral. The popup closes only if, on that later
        // pass, it is still alive and still no shell is active.
        if (activeShell == null) {
            closeIfNoActiveShell(newShell, display);
            return;
        }
        // Shells opened from the popup, such as dialogs, count as inside it and keep it open.
        if (!isDescendantShell(activeShell, newShell)) {
            close();
        }
    }

    private void closeIfNoActiveShell(Shell newShell, Display display) {
        display.asyncExec(() -> {
            Shell active = display.getActiveShell();
            if (!newShell.isDisposed() && active == null) {
                close();
            }
        });
    }

    private void installFocusFilter(Shell newShell, Display display) {
        Listener focusFilter = e -> {
            Widget w = e.widget;
            // Mouse-downs on widgets that are not Controls, or on disposed ones, are ignored.
            if (!(w instanceof Control target) || target.isDisposed()) return;
            if (!isDescendantShell(target.getShell(), newShell)) {
                close();
            }
        };
        // The filter sees every MouseDown in the application. It is removed when the popup shell
        // is disposed, so it does not outlive the popup.
        display.addFilter(SWT.MouseDown, focusFilter);
        newShell.addDisposeListener(e -> display.removeFilter(SWT.MouseDown, focusFilter));
    }

    @Override
    protected Point getInitialLocation(Point initialSize) {
        // The popup sits just right of the anchor, bottom-aligned with it. For example, main shell
        // at (100,50) sized 1000x800, anchor x 0, width 40, height 600, margins 5 and a scaled 1
        // of 1 give x = 100+0+40+5+1 = 146 and y = 50+800-600-5-1 = 244. The casts require the
        // main composite to use a GridLayout.
        Shell mainShell = AppWindow.getShell();
        Rectangle mainBounds = mainShell.getBounds();

        // Convert anchor bounds to screen coordinates
        int x = mainBounds.x + anchorBounds.x + anchorBounds.width
                + ((GridLayout) AppWindow.getInstance().getMainComposite().getLayout()).marginLeft + SwtUtils.scale(1);
        int y = mainBounds.y + mainBounds.height - anchorBounds.height
                - ((GridLayout) AppWindow.getInstance().getMainComposite().getLayout()).marginBottom - SwtUtils.scale(1);

        return new Point(x, y);
    }

    @Override
    protected Point getInitialSize() {
        // A fixed width of 305 scaled pixels, and the anchor's height, so the popup spans the
        // anchor vertically.
        return new Point(SwtUtils.scale(305), anchorBounds.height);
    }


    // Overrides

    @Override
    public boolean close() {
        // Shell already disposed or not created
        if (SwtUtils.isDisposedOrNull(getShell())) {
            // Both close triggers may fire. A later call lands here, skipping content restore and
            // the lifecycle callbacks.
            return super.close();
        }

        restoreContent();

        // Notify the owner that the popup is closing
        try {
            // The exception is caught and logged so the recently-closed flag is still set and the
            // shell is still disposed.
            lifecycle.onClosed();
        } catch (Exception e) {
            Logger.warn(e, "SidebarPane close lifecycle callback threw");
        }

        // Mark the pane as recently closed for one second
        lifecycle.setRecentlyClosed(true);
        getShell().getDisplay().timerExec(1000, ()-> lifecycle.setRecentlyClosed(false));

        return super.close();
    }

    // Detection helpers

    static boolean isDescendantShell(Shell descendant, Shell ancestor) {
        // Walks up the chain of parent shells and stops at a top-level shell. A shell counts as
        // its own descendant.
        Shell current = descendant;
        while (current != null) {
            if (current == ancestor) return true;
            Composite parent = current.getParent();
            current = (parent instanceof Shell) ? (Shell) parent : null;
        }
        return false;
    }

}
