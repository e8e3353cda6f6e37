/*
 * Base JFace dialog that sizes its shell to the laid-out content on create and centres it over the
 * parent shell. When a non-blank bounds key is set, it replaces that size and location with values
 * from the shared bounds store and writes them back on close. create runs the steps in a fixed
 * order: build the shell, resizeToContent, restoreBounds, attach the resize listener, then the
 * afterCreate hook for subclasses. The boundsKey and useAltBounds fields choose the store key and
 * the store methods, for loading and for saving alike.
 */
package t3.utils.gui.connection;

import com.google.common.base.Strings;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import t3.utils.settings.AiSettingsChecker;
import t3.utils.settings.BoundsStore;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.SwtUtils;

/**
 * Base class for Dialogs.
 * <p>
 * Sizes the dialog to its content and, when a bounds key is set, restores and stores its size and
 * location.
 */
public abstract class AutoSizedDialog extends Dialog {

    /**
     * Upper limit for a computed width or height; anything larger is replaced by the matching
     * default below. Short.MAX_VALUE is 32767.
     */
    private static final int MAX_WIDTH = Short.MAX_VALUE;
    private static final int MAX_HEIGHT = Short.MAX_VALUE;
    /**
     * Fallback size that clampSize uses when a computed dimension exceeds the maximum; width and
     * height are replaced independently of each other.
     */
    private static final int DEFAULT_WIDTH = 640;
    private static final int DEFAULT_HEIGHT = 437;

    /**
     * Chooses the branch in resizeToContent: false sets the shell to exactly the required size,
     * true only ever grows it.
     */
    boolean autoSized;

    private String title;
    /**
     * Empty or blank means no size or location is loaded or saved; otherwise the key is put in
     * front of the shell name to form the store key.
     */
    private String boundsKey = "";
    /**
     * Selects the store's loadSize/saveSize and loadLocation/saveLocation methods instead of their
     * Default variants, for loading and for saving.
     */
    private boolean useAltBounds = false;

    private final Shell parentShell;
    /**
     * When true, resizeToContent also makes the size it applies the shell's minimum size, so the
     * user cannot shrink the dialog below its content.
     */
    private final boolean fixedMinimum;

    protected AutoSizedDialog(Shell parent) {
        this(parent, true);
    }

    protected AutoSizedDialog(Shell parent, boolean fixMinSize) {
        super(parent);
        parentShell = parent;
        fixedMinimum = fixMinSize;
    }

    @Override
    public int open() {
        // When block-on-open is set, super.open returns only after the dialog has closed, so the
        // parent shell is reactivated once the dialog is gone.
        int result = super.open();

        SwtUtils.activate(parentShell);

        return result;
    }

    @Override
    public void create() {
        // super.create builds the shell and its contents. Sizing has to come after that, and
        // centring after sizing so the centre is computed from the final size.
        super.create();
        resizeToContent();
        restoreBounds();
        // Registered only after the programmatic setSize and setLocation calls above, so those
        // calls do not reach this listener.
        getShell().addListener(SWT.Resize, new DirtyFlagListener(this));
        // The hook runs last, so subclasses see a shell that is already sized and positioned; a
        // subclass that changes content here can call resizeToContent again.
        afterCreate();
    }

    /**
     * Overrides the JFace default, under which a dialog is not resizable.
     */
    protected boolean isResizable() {
        return true;
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);

        // Before the shell exists, setTitle only stores the title; it is applied here when JFace
        // configures the new shell.
        if (null != title) {
            shell.setText(title);
        }

        SwtUtils.applyShellStyle(this.getParentShell(), shell);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite panel = (Composite) super.createDialogArea(parent);

        // Only dialogs whose createDialogArea goes through this method get the traverse handler on
        // their area panel.
        panel.addTraverseListener(new TraverseHandler(this));

        return panel;
    }

    /**
     * Method called after create to allow additional work after base has finished its magic.
     */
    protected void afterCreate() {
        // nothing
    }

    /**
     * Adds a column with a filler label to the button bar so that the buttons are pushed to the right.
     *
     * @param parent The button bar
     */
    protected void layoutButtonBar(Composite parent) {
        // The button bar fills its row horizontally, which gives the filler label below room to
        // grab.
        parent.setLayoutData(GridDataBuilder.newBuilder()
            .align(SWT.FILL, SWT.CENTER)
            .grab(true, false)
            .build()
        );

        // Give it another column
        ((GridLayout) parent.getLayout()).numColumns += 1;

        // Don't care about equal sized columns -- just glue it all together
        ((GridLayout) parent.getLayout()).makeColumnsEqualWidth = false;

        // Add a 50px filler to provide a bit of margin from the edge
        Label fillerLabel = new Label(parent, SWT.NONE);
        // Grabbing the spare horizontal space pushes the buttons to the right, and the 50 pixel
        // width hint keeps at least that gap. The column added above keeps this label on the same
        // row, since JFace adds one column for each button it creates.
        fillerLabel.setLayoutData(
            GridDataBuilder.newBuilder()
                .align(SWT.FILL, SWT.FILL)
                .grab(true, false)
                .widthHint(50, SWT.DEFAULT)
                .build()
        );
    }

    public void setTitle(String title) {
        this.title = title;

        // getShell is null until create runs, so a title set earlier is left for configureShell to
        // apply.
        if (null != getShell()) {
            getShell().setText(title);
        }
    }

    /**
     * Clamps the size from "computeSize" within our max bounds.
     *
     * @param size Computed size
     * @return Clamped size
     */
    private Point clampSize(Point size, String name) {
        // Example: a computed width of 40000 exceeds 32767, so a warning is logged and the width
        // becomes 640, while a valid height is kept as it is.
        int width = size.x;
        int height = size.y;

        if (size.x > MAX_WIDTH) {
            Logger.warn("Got " + size.x + " for width of '" + name + "' in "
                + this.getClass().getName() + ", which is greater than the defined max width of "
                + MAX_WIDTH + ". Correcting to default width of "
                + DEFAULT_WIDTH + ".");
            width = DEFAULT_WIDTH;
        }

        if (size.y > MAX_HEIGHT) {
            Logger.warn("Got " + size.y + " for height of '" + name + "' in "
                + this.getClass().getName() + ". which is greater than the defined max height of "
                + MAX_HEIGHT + ". Correcting to default height of "
                + DEFAULT_HEIGHT + ".");
            height = DEFAULT_HEIGHT;
        }

        return new Point(width, height);
    }

    public void resizeToContent() {
        boolean previouslyAutoData = autoSized;

        // Clearing the minimum first lets computeSize and setSize go below a minimum fixed by an
        // earlier call. layout(true, true) discards cached sizes, so the computation reflects the
        // current children.
        getShell().setMinimumSize(0, 0);
        getShell().layout(true, true);
        Point required = clampSize(getShell().computeSize(SWT.DEFAULT, SWT.DEFAULT, true), "requiredSize"),
                current = clampSize(getShell().getSize(), "currentSize");

        // When autoSized is false, the shell takes exactly the required size, which may shrink it.
        if (!previouslyAutoData) {
            getShell().setSize(required);
            if (fixedMinimum) {
                getShell().setMinimumSize(required);
            }
        } else {
            // Auto-increase bloat room, do not reduce it
            Point finalSize = new Point(Math.max(required.x, current.x), Math.max(required.y, current.y));
            // Example: a required size of 500x300 and a current size of 600x250 give 600x300, so a
            // dialog the user has widened keeps its width.
            getShell().setSize(finalSize);
            if (fixedMinimum) {
                getShell().setMinimumSize(finalSize);
            }
        }

        autoSized = previouslyAutoData;
    }

    public void setBoundsKey(String boundsKey) {
        setBoundsKey(boundsKey, false);
    }

    public void setBoundsKey(String boundsKey, boolean useAltBounds) {
        this.boundsKey = boundsKey;
        this.useAltBounds = useAltBounds;
    }

    protected void restoreBounds() {
        if (getParentShell() == null || getShell() == null) {
            return;
        }

        Rectangle parentBounds = getParentShell().getBounds();
        Rectangle newBounds = getShell().getBounds();

        // Centres the shell on the parent: a parent at x 100 with width 1000 and a dialog 400 wide
        // give left = (1000 - 400) / 2 + 100 = 400. top is computed the same way.
        int left = (parentBounds.width - newBounds.width) / 2 + parentBounds.x;
        int top = (parentBounds.height - newBounds.height) / 2 + parentBounds.y;

        getShell().setLocation(new Point(left, top));

        // The stored size and location are applied only when the key is non-blank, and they
        // replace the centred values. The current size and location are passed to the store along
        // with the key.
        if (!Strings.nullToEmpty(boundsKey).trim().isEmpty()) {
            getShell().setSize(loadBounds());
            getShell().setLocation(loadLocation());
        }
    }

    /**
     * Appending the shell name keeps dialogs that share a bounds key apart in the store.
     */
    private String boundsKeyForShell() {
        return boundsKey + SwtUtils.shellName(getShell());
    }

    private Point loadBounds() {
        String key = boundsKeyForShell();
        BoundsStore store = AiSettingsChecker.getInstance().getBoundsStore();

        // useAltBounds chooses between the store's two method pairs; saveBounds and saveLocation
        // branch on the same flag.
        if (useAltBounds) {
            return store.loadSize(key, getShell().getSize());
        }
        return store.loadSizeDefault(key, getShell().getSize());
    }

    private void saveBounds() {
        String key = boundsKeyForShell();
        BoundsStore store = AiSettingsChecker.getInstance().getBoundsStore();

        if (useAltBounds) {
            store.saveSize(key, getShell().getSize());
        } else {
            store.saveSizeDefault(key, getShell().getSize());
        }
    }

    private Point loadLocation() {
        String key = boundsKeyForShell();
        BoundsStore store = AiSettingsChecker.getInstance().getBoundsStore();

        if (useAltBounds) {
            return store.loadLocation(key, getShell().getLocation());
        }
        return store.loadLocationDefault(key, getShell().getLocation());
    }

    private void saveLocation() {
        String key = boundsKeyForShell();
        BoundsStore store = AiSettingsChecker.getInstance().getBoundsStore();

        if (useAltBounds) {
            store.saveLocation(key, getShell().getLocation());
        } else {
            store.saveLocationDefault(key, getShell().getLocation());
        }

    }

    /**
     * Recursive function that sets all widgets to enable or disabled
     *
     * @param enabled If true, then the widgets will be enabled; disabled otherwise
     */
    public void setEnabledRecursive(Composite composite, boolean enabled) {
        // Composites are recursed into and then changed themselves, while labels are skipped.
        // Example: for a panel holding a label and a text field, the text field and the panel
        // change and the label stays as it was.
        Control[] controls = composite.getChildren();
        for (int i = 0; i < controls.length; i++) {
            if (controls[i] instanceof Composite) {
                setEnabledRecursive((Composite) controls[i], enabled);
            } else if (!(controls[i] instanceof Label)) {
                // Labels are left untouched
                controls[i].setEnabled(enabled);
            }
        }
        composite.setEnabled(enabled);
    }

    @Override
    public boolean close() {
        // Saving happens before super.close, which disposes the shell. The disposed check covers a
        // shell that is already gone, whose size and location can't be read.
        if (!Strings.nullToEmpty(boundsKey).trim().isEmpty() && !SwtUtils.isDisposed(getShell())) {
            saveBounds();
            saveLocation();
        }

        return super.close();
    }

}
