/*
 * Shows every MenuAction under its category in a two-column tree of action name and current
 * shortcut, with a button that restores the defaults of the selected category. The tree's input is
 * the panel itself, and its content and label providers are handed this panel, whose getCategories
 * and getActions supply the enum values. Shortcuts are read from KeyBindings each time a cell is
 * drawn, so reset only refreshes the viewer and prepareLayout is empty.
 */
package t3.utils.gui.keystore;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.math3.util.Pair;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.utils.actions.DisplayNamed;
import t3.utils.actions.MenuAction;
import t3.utils.gui.panels.SearchablePanel;
import t3.utils.keys.KeyBindings;
import t3.utils.swt.GridLayoutBuilder;

/**
 * The keymap: every action by category with its shortcut; the shortcuts of the selected category
 * can be restored to their defaults.
 */
public class KeymapPanel extends SearchablePanel {

    private TreeViewer viewer;

    public KeymapPanel(Composite parent) {
        super(parent);
    }

    List<DisplayNamed> getCategories() {
        return Arrays.asList(MenuAction.Category.values());
    }

    List<MenuAction> getActions() {
        return Arrays.asList(MenuAction.values());
    }

    @Override
    protected void createControls(Composite parent) {
        // Builds rootComposite directly instead of through a scrolled area, so the tree fills the
        // page and does its own scrolling.
        rootComposite = new Composite(parent, SWT.NONE);
        rootComposite.setLayout(GridLayoutBuilder.create().margins(20, 10).spacing(0, 10).build());

        Label label = new Label(rootComposite, SWT.NONE);
        label.setText("Keyboard shortcuts of the actions:");
        addEntry(() -> new Pair("Keymap shortcuts", label));

        viewer = new TreeViewer(rootComposite, SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE);
        viewer.getTree().setHeaderVisible(true);
        viewer.getTree().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        TreeViewerColumn actionColumn = new TreeViewerColumn(viewer, SWT.NONE);
        actionColumn.getColumn().setText("Action");
        actionColumn.getColumn().setWidth(320);
        actionColumn.setLabelProvider(new DisplayTextLabelProvider(this));
        TreeViewerColumn shortcutColumn = new TreeViewerColumn(viewer, SWT.NONE);
        shortcutColumn.getColumn().setText("Shortcut");
        shortcutColumn.getColumn().setWidth(160);
        shortcutColumn.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                // Only action rows have a shortcut; category rows get an empty cell.
                return element instanceof MenuAction action ? KeyBindings.getShortcutText(action) : "";
            }
        });
        viewer.setContentProvider(new ActionTreeContentProvider(this));
        viewer.setInput(this);

        Button restoreButton = new Button(rootComposite, SWT.PUSH);
        restoreButton.setText("Restore Defaults of the Category");
        // Disabled until a category row is selected; selecting an action or clearing the selection
        // disables it again.
        restoreButton.setEnabled(false);
        viewer.addSelectionChangedListener(e -> {
            Object selected = ((IStructuredSelection) e.getSelection()).getFirstElement();
            restoreButton.setEnabled(selected instanceof DisplayNamed);
            // Every old selection listener is removed before a new one is added, so one press
            // restores only the category selected now and not earlier ones.
            for (var listener : restoreButton.getListeners(SWT.Selection)) {
                restoreButton.removeListener(SWT.Selection, listener);
            }
            if (selected instanceof DisplayNamed) {
                restoreButton.addSelectionListener(new CategoryActionsListener(this, selected, viewer));
            }
        });
    }

    @Override
    protected void prepareLayout() {
    }

    @Override
    public void reset() {
        viewer.refresh();
    }
}
