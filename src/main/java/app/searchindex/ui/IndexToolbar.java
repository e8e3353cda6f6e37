package app.searchindex.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import t3.utils.keys.KeyBindings;
import t3.utils.actions.MenuAction;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.ToolBarFinder;

/// The search-index list toolbar and its button states. Owns every item and knows how to enable them;
/// the [SearchIndexTab] supplies the actions on construction and the states as plain booleans.
final class IndexToolbar {
    private static final String ADD_TOOLTIP = "Add a new index";
    private static final String EDIT_TOOLTIP = "Edit the definition of the selected index";

    private final ToolBar toolBar;
    private final ToolItem addItem;
    private final ToolItem dropItem;
    private final ToolItem viewDetailsItem;
    private final ToolItem editItem;
    private final ToolItem testItem;

    /// Creates the toolbar on `tab`, wiring each item to the matching tab action.
    IndexToolbar(SearchIndexTab tab) {
        var toolBarComposite = new Composite(tab, SWT.NONE);
        toolBarComposite.setLayoutData(GridDataBuilder.builder().grab(true, false).build());
        toolBarComposite.setLayout(GridLayoutBuilder.builderEmpty().margins(8, 5).build());

        toolBar = (ToolBar) ToolBarFinder.TOOL_BAR.find(toolBarComposite);
        toolBar.setLayoutData(GridDataBuilder.builder().grab(true, false).build());

        // Refresh has no text and is never disabled by this class.
        var refreshItem = createItem(SWT.PUSH, IconKey.Refresh, tab::refresh);
        KeyBindings.register(refreshItem, "Refresh", MenuAction.INDEX_REFRESH, "");

        new ToolItem(toolBar, SWT.SEPARATOR | SWT.VERTICAL);

        // Add, View Details, Edit, Test, Drop
        addItem = createItem(SWT.PUSH, IconKey.Add, tab::createIndex);
        // Created through createItem, so unlike the labelled items it starts enabled.
        addItem.setText("Add index");
        addItem.setToolTipText(ADD_TOOLTIP);

        viewDetailsItem = createLabeledItem(IconKey.ViewDetails, "View details", tab::openSelectedIndex);
        viewDetailsItem.setToolTipText("View details of the selected index");

        editItem = createLabeledItem(IconKey.Edit, "Edit index", tab::updateSelectedIndex);
        editItem.setToolTipText(EDIT_TOOLTIP);

        testItem = createLabeledItem(IconKey.Search, "Test index", tab::runSelectedAction);
        testItem.setToolTipText("Run a test query against the selected index");

        dropItem = createLabeledItem(IconKey.Delete, "Drop index", tab::dropSelectedIndex);
        // Drop gets no tooltip of its own; it has a key binding registered instead.
        KeyBindings.register(dropItem, "Drop the selected index", MenuAction.INDEX_DROP, "");
    }

    /// Applies the selection-driven state to the per-index buttons.
    ///
    /// @param selected whether an index is selected
    /// @param locked whether the selected index may not be dropped
    /// @param testable whether the selected index can be tested
    void setSelectionState(boolean selected, boolean locked, boolean testable) {
        // Edit and Add are not touched here; setEditState and setAddState gate them.
        setItemEnabled(viewDetailsItem, selected);
        // Test depends only on `testable`, so the caller decides it independently of `selected`.
        setItemEnabled(testItem, testable);
        // Drop needs both a selection and an unlocked index.
        setItemEnabled(dropItem, selected && !locked);
    }

    /// Applies the add-button gate; the disabled `tooltip` explains why it is off.
    void setAddState(boolean enabled, String tooltip) {
        setItemEnabled(addItem, enabled);
        if (!SwtUtils.isNullOrDisposed(addItem)) {
            // An enabled item gets its default tooltip back; a disabled one shows the caller's
            // reason.
            addItem.setToolTipText(enabled ? ADD_TOOLTIP : tooltip);
        }
    }

    /// Applies the edit-button gate; the disabled `tooltip` explains why it is off.
    void setEditState(boolean enabled, String tooltip) {
        setItemEnabled(editItem, enabled);
        if (!SwtUtils.isNullOrDisposed(editItem)) {
            editItem.setToolTipText(enabled ? EDIT_TOOLTIP : tooltip);
        }
    }

    /// Creates a text+icon item, initially disabled.
    private ToolItem createLabeledItem(IconKey icon, String label, Runnable onSelect) {
        var item = createItem(524296, icon, onSelect);
        item.setText(label);
        // These items stay off until setSelectionState or setEditState enables them.
        item.setEnabled(false);
        return item;
    }

    private ToolItem createItem(int style, IconKey icon, Runnable onSelect) {
        var item = new ToolItem(toolBar, style);
        item.setImage(IconRegistry.getImage(icon));
        item.addListener(SWT.Selection, event -> onSelect.run());
        return item;
    }

    private static void setItemEnabled(ToolItem item, boolean enabled) {
        // Makes state updates after the toolbar is disposed into no-ops.
        if (!SwtUtils.isNullOrDisposed(item)) {
            item.setEnabled(enabled);
        }
    }
}
