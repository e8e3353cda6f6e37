/*
 * Static helpers that build SWT context-menu entries. populate lays out groups of MenuPopulators
 * with separators between them. The create and add methods make ActionMenuItems that run a
 * Runnable when selected, and some also bind a keyboard shortcut through KeyBindings.
 * PermissionChecker decides whether feature-gated items are added at all, and in createFeatureItem
 * also whether the item is disabled and given a tooltip.
 */
package app.eldanex.gui;

import com.google.common.base.Predicates;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import app.utils.Feature;
import app.utils.PermissionChecker;
import t3.utils.keys.KeyBindings;
import t3.utils.actions.MenuAction;
import t3.utils.gui.ActionMenuItem;
import t3.utils.gui.icons.IconRegistry;

/**
 * Helpers for populating menus.
 */
public class MenuHelper {

    /**
     * Disposes every item but keeps the menu itself, so it can be populated again.
     */
    public static void clear(Menu menu) {
        for (MenuItem item : menu.getItems()) {
            item.dispose();
        }
    }

    /**
     * Reads the builder's groups field directly and emits the groups in list order.
     */
    public static void populate(Menu menu, ActionGroupBuilder builder) {
        populateGroups(menu, builder.groups);
    }

    /**
     * Empty groups are removed first so that separators fall only between non-empty groups: the
     * groups [A, B], [], [C] give A, B, separator, C, with no leading, trailing or doubled
     * separator.
     */
    private static void populateGroups(Menu menu, List<List<MenuPopulator>> groups) {
        // Create populated group list, then add groups with separators
        List<List<MenuPopulator>> populatedGroups = groups.stream()
                .filter(Predicates.not(List::isEmpty))
                .collect(Collectors.toList());

        for (int i = 0; i < populatedGroups.size(); i++) {
            if (i > 0) {
                new MenuItem(menu, SWT.SEPARATOR);
            }
            for (MenuPopulator populator : populatedGroups.get(i)) {
                populator.populate(menu);
            }
        }
    }

    /**
     * Adds a separator only when the menu has items and its last item is not already a separator,
     * so calling this twice adds just one; the check masks SWT.SEPARATOR out of the last item's
     * style bits.
     */
    public static void addTrailingSeparator(Menu menu) {
        if (menu.getItemCount() != 0
                && (menu.getItem(menu.getItemCount() - 1).getStyle() & SWT.SEPARATOR) == 0) {
            new MenuItem(menu, SWT.SEPARATOR);
        }
    }

    /**
     * Creates an SWT.PUSH item with no key binding; onSelect runs only on widgetSelected, not on
     * default selection.
     */
    public static ActionMenuItem createActionItem(Menu menu, String text, Runnable onSelect) {
        ActionMenuItem item = new ActionMenuItem(menu, SWT.PUSH);
        item.setText(text);
        item.reserveImageSpace();
        item.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> onSelect.run()));
        return item;
    }

    /**
     * Applies the enabled state after the item is created; a disabled item keeps its listener.
     */
    public static ActionMenuItem createEnabledActionItem(Menu menu, String text, boolean enabled, Runnable onSelect) {
        ActionMenuItem item = createActionItem(menu, text, onSelect);
        item.setEnabled(enabled);
        return item;
    }

    /**
     * Uses the SWT.NONE style. The & before h marks the mnemonic letter, and the item is bound to
     * the refresh-selected-item shortcut.
     */
    public static void addRefreshItem(Menu menu, Runnable refreshTask) {
        ActionMenuItem refresh = new ActionMenuItem(menu, SWT.NONE);
        refresh.setText("Refres&h Selected Item");
        refresh.reserveImageSpace();
        KeyBindings.bindAction(refresh, MenuAction.CONNECTION_TREE_REFRESH_SELECTED_ITEM);
        refresh.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> refreshTask.run()));
    }

    /**
     * Each contribution whose condition accepts ctx adds its items, in list order; if none match,
     * the menu is left unchanged.
     */
    public static void addMatchingItems(Menu menu, ConnectionOptions ctx, List<MenuContribution> contributions) {
        for (MenuContribution contribution : contributions) {
            if (contribution.condition().test(ctx)) {
                contribution.action().accept(menu, ctx);
            }
        }
    }

    public static void runIfFeatureAvailable(Feature feature, Runnable action) {
        if (PermissionChecker.isAvailable(feature)) {
            action.run();
        }
    }

    /**
     * Same as createActionItem but with the SWT.NONE style; image space is reserved before the
     * text is set.
     */
    public static ActionMenuItem createPlainItem(Menu menu, String text, Runnable onSelect) {
        ActionMenuItem item = new ActionMenuItem(menu, SWT.NONE);
        item.reserveImageSpace();
        item.setText(text);
        item.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> onSelect.run()));
        return item;
    }

    public static ActionMenuItem createEnabledPlainItem(Menu menu, String text, boolean enabled, Runnable onSelect) {
        ActionMenuItem item = createPlainItem(menu, text, onSelect);
        item.setEnabled(enabled);
        return item;
    }

    /**
     * Adds nothing when copying tree items is unavailable. The shortcut is bound only when a
     * MenuAction is given, and the enabled state comes from the definition.
     */
    public static void addCopyItem(Menu menu, ConfiguredMenuItem copyAction) {
        if (!PermissionChecker.isAvailable(Feature.COPY_CONNECTION_TREE_ITEMS)) {
            return;
        }
        ActionMenuItem item = new ActionMenuItem(menu, SWT.NONE);
        item.reserveImageSpace();
        item.setText(copyAction.text());
        if (copyAction.menuAction() != null) {
            KeyBindings.bindAction(item, copyAction.menuAction());
        }
        item.setEnabled(copyAction.isEnabled());
        item.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> copyAction.onSelect().run()));
    }

    /**
     * Unlike addCopyItem, this has no feature gate and binds definition.menuAction() without a
     * null check.
     */
    public static void addConfiguredItem(Menu menu, ConfiguredMenuItem definition) {
        ActionMenuItem item = new ActionMenuItem(menu, SWT.PUSH);
        item.setText(definition.text());
        item.reserveImageSpace();
        item.setEnabled(definition.isEnabled());
        KeyBindings.bindAction(item, definition.menuAction());
        item.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> definition.onSelect().run()));
    }

    /**
     * Acts only when name equals "B" and hasFeature is false; the item stays visible but is
     * disabled, with a tooltip naming the feature's minimum enabling edition.
     */
    public static void disableWithoutFeature(ActionMenuItem item, Feature feature, String name) {
        if (name.equals("B") && !PermissionChecker.hasFeature(feature)) {
            item.setEnabled(false);
            item.setToolTipText("This tool is available from Acme Workbench " + feature.minimumEnablingEdition().displayString());
        }
    }

    /**
     * Returns null and adds nothing when isAvailable is false, so callers must check for null.
     * When the item is created, it shows the definition's icon, and the separate hasFeature check
     * in disableWithoutFeature can still disable it.
     */
    public static ActionMenuItem createFeatureItem(Menu menu, FeatureMenuItem definition, String name) {
        if (!PermissionChecker.isAvailable(definition.feature())) {
            return null;
        }
        ActionMenuItem item = new ActionMenuItem(menu, SWT.PUSH);
        item.setText(definition.text());
        item.setImage(IconRegistry.getImage(definition.icon()));
        if (definition.menuAction() != null) {
            KeyBindings.bindAction(item, definition.menuAction());
        }
        item.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> definition.onSelect().run()));
        disableWithoutFeature(item, definition.feature(), name);
        return item;
    }
}
