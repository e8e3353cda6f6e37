/*
 * Shows the selected PathNode and at most its two nearest ancestors as bold labels in one row,
 * split by separator icons. showPath picks how many levels are visible and which labels take the
 * hand cursor. It also stores the nodes behind the clickable labels in grandparentItem and
 * parentItem. The two mouse listeners are handed this object. The hand cursor is created once per
 * breadcrumb and disposed together with the container.
 */
package t3.utils.gui.panels;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

import t3.utils.gui.preferences.model.PathNode;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;

class Breadcrumb {
    
    /**
     * Owned by this breadcrumb: it is created in the constructor and disposed by the container's
     * dispose listener, so it must not be shared with or disposed by other code.
     */
    private final Cursor handCursor;
    private Label rootLabel;
    private Label parentLabel;
    private Label currentLabel;
    private Label firstSeparator;
    private Label secondSeparator;
    private Composite container;
    /**
     * Node shown in parentLabel while that label is clickable, which is only for a selection with
     * two or more ancestors; null otherwise.
     */
    PathNode parentItem;
    /**
     * Always the node shown in rootLabel whenever that label is clickable, that is whenever the
     * selection has a parent, so it can be the direct parent rather than a grandparent; null for a
     * top-level selection.
     */
    PathNode grandparentItem;

    final ConfigDialog owner;
    
    public Breadcrumb(ConfigDialog owner, Composite parent) {
        this.owner = owner;
        this.handCursor = new Cursor(Display.getDefault(), SWT.CURSOR_HAND);
        createLabels(parent);
    }

    private void createLabels(Composite parent) {
        container = new Composite(parent, SWT.NONE);
        // Five columns for root, separator, parent, separator and current; GridLayout fills cells
        // in creation order, so the labels below must be created in this sequence.
        container.setLayout(GridLayoutBuilder.create().columns(5).equalWidth(false).build());
        container.setLayoutData(GridDataBuilder.create().fill(true, false).build());
        
        rootLabel = new Label(container, SWT.NONE);
        rootLabel.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
        rootLabel.setLayoutData(GridDataBuilder.create().build());
        rootLabel.addMouseListener(new RootLabelListener(this));
        
        firstSeparator = new Label(container, SWT.NONE);
        firstSeparator.setImage(IconRegistry.getImage(IconKey.BreadcrumbSeparator));
        firstSeparator.setLayoutData(GridDataBuilder.create().build());

        parentLabel = new Label(container, SWT.NONE);
        parentLabel.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
        parentLabel.setLayoutData(GridDataBuilder.create().build());
        parentLabel.addMouseListener(new SecondLevelClickListener(this));
        
        secondSeparator = new Label(container, SWT.NONE);
        secondSeparator.setImage(IconRegistry.getImage(IconKey.BreadcrumbSeparator));
        secondSeparator.setLayoutData(GridDataBuilder.create().build());
        
        currentLabel = new Label(container, SWT.NONE);
        currentLabel.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
        currentLabel.setLayoutData(GridDataBuilder.create().build());
        
        // Ties the cursor's lifetime to the widget tree, because SWT resources made with new must
        // be disposed by their creator.
        container.addDisposeListener(e -> {
            if (!handCursor.isDisposed()) {
                handCursor.dispose();
            }
        });
    }
    
    /**
     * Expects a non-null node. For a path A > B > C, selecting C shows "A > B > C" with A and B
     * clickable. Selecting B shows "A > B" with only A clickable. Selecting A shows "A" alone.
     * With a deeper path W > A > B > C, selecting C still shows only "A > B > C", because only two
     * ancestors are read.
     */
    final void showPath(PathNode selected) {
        if (selected.hasParent()) {
            PathNode parent = selected.getParent();
            if (parent.hasParent()) {
                PathNode grandparent = parent.getParent();
                rootLabel.setText(grandparent.getDisplayString());
                rootLabel.setCursor(handCursor);
                firstSeparator.setVisible(true);
                parentLabel.setVisible(true);
                parentLabel.setText(parent.getDisplayString());
                parentLabel.setCursor(handCursor);
                secondSeparator.setVisible(true);
                currentLabel.setVisible(true);
                currentLabel.setText(selected.getDisplayString());
                
                grandparentItem = grandparent;
                parentItem = parent;
            } else {
                rootLabel.setText(parent.getDisplayString());
                rootLabel.setCursor(handCursor);
                firstSeparator.setVisible(true);
                parentLabel.setVisible(true);
                parentLabel.setText(selected.getDisplayString());
                // The selection itself sits in parentLabel here, so it gets the plain arrow rather
                // than the hand.
                parentLabel.setCursor(Display.getDefault().getSystemCursor(SWT.CURSOR_ARROW));
                secondSeparator.setVisible(false);
                currentLabel.setVisible(false);
                
                // The direct parent is shown in rootLabel, so it is stored as grandparentItem to
                // keep that field matching rootLabel.
                grandparentItem = parent;
                parentItem = null;
            }
        } else {
            rootLabel.setText(selected.getDisplayString());
            rootLabel.setCursor(Display.getDefault().getSystemCursor(SWT.CURSOR_ARROW));
            firstSeparator.setVisible(false);
            parentLabel.setVisible(false);
            secondSeparator.setVisible(false);
            currentLabel.setVisible(false);
            
            grandparentItem = null;
            parentItem = null;
        }
        // Needed because texts and visibility changed; without it the labels keep their old sizes
        // and new text can be clipped.
        container.layout();
    }
}
