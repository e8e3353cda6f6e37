/*
 * Shows a small tool shell without trim, holding a text label near an anchor point and, on
 * request, a Learn more link. The constructor builds, sizes and shows the popup at once, and each
 * mouse, track and link listener is given this popup. dispose releases the cursor and the shell.
 * isMouseInside tells whether the pointer's control is the popup or one of its labels.
 */
package app.eldanex.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import app.utils.PlatformUtils;
import t3.utils.gui.ColorUtils;
import t3.utils.gui.LayoutFactory;
import t3.utils.gui.theming.Theme;
import t3.utils.gui.theming.ThemeSettings;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.StyledLabel;

public class InfoPopup {
    final Shell shell;
    final StyledLabel nameLabel;
    StyledLabel learnMoreLabel;
    /**
     * Created per popup and disposed with the shell in dispose.
     */
    protected final Cursor handCursor = new Cursor(Display.getDefault(), SWT.CURSOR_HAND);

    /**
     * Read once at class load through Display.getCurrent(), which returns null off a UI thread, so
     * the class must first be loaded on the display thread.
     */
    private static final Color borderColor = Theme.getColor("smooth-border", Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));

    public InfoPopup(Point anchor, Shell parent, String text, boolean learnMore){
        shell = new Shell(parent, SWT.NO_TRIM | SWT.TOOL);
        shell.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_INFO_BACKGROUND));
        shell.setForeground(parent.getDisplay().getSystemColor(SWT.COLOR_INFO_FOREGROUND));
        shell.setLayout(GridLayoutBuilder.create().build());

        shell.addMouseListener(new PopupDismissListener(this, parent));
        // draw a border on Windows when the theme asks for it
        if (PlatformUtils.isWindows() && ThemeSettings.INSTANCE.drawsCustomBorder()) {
            shell.addPaintListener(event -> {
                final GC gc = event.gc;
                gc.setLineWidth(2);
                gc.setForeground(borderColor);
                Rectangle bounds = shell.getBounds();
                gc.drawRectangle(0, 0, bounds.width, bounds.height);
            });
        }

        shell.addMouseTrackListener(new PopupExitListener(this));
        // The popup sits 10 scaled pixels right of the anchor at the same height; pack then sizes
        // it to its labels.
        shell.setLocation(anchor.x + SwtUtils.scale(10), anchor.y);

        nameLabel = new StyledLabel(shell, SWT.NONE);
        nameLabel.setText(text);
        nameLabel.setBackground(shell.getBackground());
        nameLabel.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_INFO_FOREGROUND));
        nameLabel.addMouseListener(new PopupMouseListener(this));

        if (learnMore) {
            LearnMoreComposite learnMoreComposite = new LearnMoreComposite(this, shell, SWT.NONE);
            learnMoreComposite.setLayout(LayoutFactory.columns(1));
            learnMoreLabel = new StyledLabel(learnMoreComposite, SWT.NONE);
            learnMoreLabel.setText("Learn more");
            learnMoreLabel.setForeground(Theme.getColor("links", ColorUtils.getColor(68, 128, 234)));
            learnMoreLabel.setBackground(shell.getBackground());
            learnMoreLabel.addListener(SWT.MouseEnter, event -> learnMoreLabel.setCursor(handCursor));
            learnMoreLabel.addMouseListener(new LearnMoreLinkListener(this));
        }
        shell.pack(true);
        shell.setVisible(true);
    }

    public void dispose() {
        // Disposes the hand cursor and shell together; once the shell is disposed, a second call
        // does nothing.
        if (!SwtUtils.isNullOrDisposed(shell)) {
            handCursor.dispose();
            shell.dispose();
        }
    }

    public boolean isMouseInside() {
        Control cursorControl = Display.getCurrent().getCursorControl();
        // Compares by identity with the popup's controls; the link label counts only when
        // learnMore was requested, since it stays null otherwise.
        return cursorControl == shell || cursorControl == nameLabel || cursorControl == learnMoreLabel;
    }


}
