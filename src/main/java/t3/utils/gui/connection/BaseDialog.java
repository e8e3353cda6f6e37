/*
 * A resizable JFace dialog base that can remember its size and location under a key built from an
 * optional settings key plus a screen key from SwtUtils. The store is read when JFace asks for the
 * initial size and location, and written back when the dialog closes. Subclasses set a preferred
 * size, preferred location, minimum size and title before the shell is created. The getters fall
 * back from stored values to those preferences and then to the JFace defaults. create then
 * reapplies the recorded initial size and the minimum size. The sharedSettings flag picks the
 * store's shared methods or its per-dialog methods everywhere.
 */
package t3.utils.gui.connection;

import com.google.common.base.Strings;

import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import t3.utils.settings.AiSettingsChecker;
import t3.utils.settings.BoundsStore;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.SwtUtils;

public class BaseDialog extends TrayDialog {
    /**
     * Taken from the AiSettingsChecker singleton once, when each dialog instance is constructed.
     */
    private final BoundsStore sizeStore = AiSettingsChecker.getInstance().getBoundsStore();
    private final boolean sharedSettings;

    private final String settingsKey;
    private Point preferredSize;
    private Point preferredLocation;
    private Point minimumSize;
    /**
     * Recorded by getInitialSize so that create can apply it again after super.create; it stays
     * null if JFace never asked for an initial size.
     */
    private Point initialSize;
    private String title;

    protected BaseDialog(Shell parentShell) {
        // Without a settings key every bounds read and write is skipped, so the dialog always
        // opens at its preferred or default bounds.
        this(parentShell, null, false);
    }

    protected BaseDialog(Shell parentShell, String settingsKey, boolean sharedSettings) {
        super(parentShell);
        this.settingsKey = settingsKey;
        this.sharedSettings = sharedSettings;
    }


    protected void setPreferredLocation(int x, int y) {
        this.preferredLocation = new Point(x, y);
    }

    protected void setPreferredSize(int x, int y) {
        this.preferredSize = new Point(x, y);
    }

    protected void setMinimumSize(int x, int y) {
        this.minimumSize = new Point(x, y);
    }

    /**
     * True when there is no usable key, or once the shell is disposed. In that case every load and
     * save in this class becomes a no-op.
     */
    private boolean isPersistenceDisabled() {
        return Strings.isNullOrEmpty(settingsKey) || SwtUtils.isDisposed(getShell());
    }

    /**
     * The store key is the settings key concatenated with the screen key for the current shell, so
     * the same dialog can keep separate bounds per screen key.
     */
    private String boundsKeyForShell() {
        return settingsKey + SwtUtils.getScreenKey(getShell());
    }

    @Override
    protected Point getInitialSize() {
        // A preferred size replaces JFace's computed size. When persistence is on, the store gets
        // this size along with the key, and its answer becomes the initial size.
        initialSize = (preferredSize == null) ? super.getInitialSize() : preferredSize;
        if (isPersistenceDisabled()) {
            return initialSize;
        }
        if (sharedSettings) {
            initialSize = sizeStore.getSharedSize(boundsKeyForShell(), initialSize);
        } else {
            initialSize = sizeStore.getSize(boundsKeyForShell(), initialSize);
        }
        return initialSize;
    }

    @Override
    protected Point getInitialLocation(Point initialSize) {
        // Same order as the size: the preferred location, else the JFace default, is handed to the
        // store along with the key when persistence is on.
        Point location = (preferredLocation == null) ? super.getInitialLocation(initialSize) : preferredLocation;
        if (isPersistenceDisabled()) {
            return location;
        }
        if (sharedSettings) {
            return sizeStore.getSharedLocation(boundsKeyForShell(), location);
        } else {
            return sizeStore.getLocation(boundsKeyForShell(), location);
        }
    }

    /**
     * Must run before the shell is created, since the values are read in getInitialSize,
     * getInitialLocation and create. It scales w and h, sets both minimum and preferred size to
     * the result, and centres it on the parent. Example: parent at x=100, width 1000, scaled width
     * 400 gives x = (1000-400)/2+100 = 400.
     */
    public void centerWithSize(int w, int h) {
        Rectangle parentBounds = getParentShell().getBounds();
        int myWidth = SwtUtils.scaleWidth(w);
        int myHeight = SwtUtils.scaleHeight(h);

        setMinimumSize(myWidth, myHeight);
        setPreferredSize(myWidth, myHeight);
        setPreferredLocation((parentBounds.width - myWidth) / 2 + parentBounds.x,
                (parentBounds.height - myHeight) / 2 + parentBounds.y);

    }

    /**
     * Writes the shell's current size, not initialSize, so a user resize is what gets remembered.
     */
    private void saveBounds() {
        if (isPersistenceDisabled()) {
            return;
        }
        if (sharedSettings) {
            sizeStore.saveSharedSize(boundsKeyForShell(), getShell().getSize());
        } else {
            sizeStore.saveSize(boundsKeyForShell(), getShell().getSize());
        }
    }

    private void saveLocation() {
        if (isPersistenceDisabled()) {
            return;
        }

        if (sharedSettings) {
            sizeStore.saveSharedLocation(boundsKeyForShell(), getShell().getLocation());
        } else {
            sizeStore.saveLocation(boundsKeyForShell(), getShell().getLocation());
        }
    }

    protected void setTitle(String t) {
        this.title = t;
    }

    protected Label createLabel(Composite composite, String message) {
        return createLabelWithFont(composite, message, null);
    }

    protected Label createBoldLabel(Composite composite, String message) {
        Font boldSystemFont = JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT);
        return createLabelWithFont(composite, message, boldSystemFont);
    }

    private Label createLabelWithFont(Composite composite, String message, Font font) {
        Label label = new Label(composite, SWT.WRAP);
        label.setLayoutData(GridDataBuilder.swtDefaults().grab(true,false).create());
        label.setText(message);
        if(font != null) {
            label.setFont(font);
        }
        return label;
    }

    /**
     * Both saves run before super.close, which disposes the shell; after that
     * isPersistenceDisabled would return true and nothing would be written.
     */
    @Override
    public boolean close() {
        saveBounds();
        saveLocation();
        return super.close();
    }

    protected boolean isResizable() {
        return true;
    }

    @Override
    public void create() {
        super.create();
        // With persistence off, the shell is sized by computeSize using initialSize as width and
        // height hints. With persistence on, the stored or initial size is applied as it is.
        if (initialSize != null) {
            getShell().setSize(isPersistenceDisabled()
                    ? getShell().computeSize(initialSize.x, initialSize.y, true)
                    : initialSize);
        }
        // A minimum coordinate of -1 takes the shell's current size on that axis. Example: minimum
        // (300,-1) on a 500x400 shell gives a minimum of 300x400.
        if (minimumSize != null) {
            getShell().setMinimumSize(resolveSize(minimumSize, getShell().getSize()));
        }
        if (title != null) {
            getShell().setText(title);
        }
    }

    @Override
    protected Control createButtonBar(Composite parent) {
        // The shared button-bar styling is applied to the parent before JFace builds the bar, so
        // every subclass's buttons get it.
        SwtUtils.styleButtonBar(parent);
        return super.createButtonBar(parent);
    }

    // A coordinate of -1 falls back to the corresponding coordinate of the default value
    private Point resolveSize(Point desired, Point defaultValue) {
        return new Point((desired.x == -1) ? defaultValue.x : desired.x,
                (desired.y == -1) ? defaultValue.y : desired.y);
    }
}
