/*
 * Builds the context menu for selected GridFS buckets from edit-state ConnectionOptions, which are
 * computed from the tree selection and history. Items are added in a fixed order: the default
 * item, then export, copy and copy-name items chosen by their flags, then the drop items, then
 * IntelliShell and server info. Every label takes its noun from DocumentMessages.inflect of
 * "Bucket" with the negation of option19, so all labels agree. Most item creation is delegated to
 * the main menu builder and MenuHelper.
 */
package app.eldanex.gui;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;

import app.utils.DocumentMessages;
import app.utils.Feature;
import app.utils.PermissionChecker;
import t3.utils.actions.MenuAction;
import t3.utils.gui.ActionMenuItem;

final class InfoLabelMenuBuilder {

    private final OpenConnectionsTreeView context;
    private final AppWindow appWindow;
    private final ServiceLocator toolbarSource;
    private final MainMenuBuilder actions;

    InfoLabelMenuBuilder(
            OpenConnectionsTreeView context,
            AppWindow appWindow,
            ServiceLocator toolbarSource,
            MainMenuBuilder actions) {
        this.context = context;
        this.appWindow = appWindow;
        this.toolbarSource = toolbarSource;
        this.actions = actions;
    }

    void populate(Menu menu) {
        ConnectionOptions options = toolbarSource.getCollectionStates()
                .buildEditState(Selection.of(context.getSelectedData()), context.history);

        addDefaultItem(menu, options);

        // Each MenuContribution pairs a test on the options with the code that adds its item;
        // addMatchingItems receives them in this list order.
        MenuHelper.addMatchingItems(menu, options, List.of(
                MenuContribution.of(
                        o -> o.option10,
                        (m, o) -> MenuHelper.createPlainItem(
                                m,
                                "&Export " + DocumentMessages.inflect("Bucket", !o.option19) + "...",
                                context::refresh)),
                MenuContribution.of(
                        o -> o.option11,
                        (m, o) -> MenuHelper.addCopyItem(
                                m,
                                new ConfiguredMenuItem(
                                        "&Copy " + DocumentMessages.inflect("Bucket", !o.option19),
                                        MenuAction.MAIN_MENU_GRIDFS_COPY,
                                        true,
                                        context.selectionHandler::copySelection))),
                MenuContribution.of(
                        o -> o.option16,
                        (m, o) -> {
                            // Copy Name is followed by a separator call, which the export and copy
                            // items lack.
                            actions.addCopyNameItem(m, o);
                            MenuHelper.addTrailingSeparator(m);
                        })));

        addDropItems(menu, options);
        addIntegrationItems(menu, options);
    }

    private void addDefaultItem(Menu menu, ConnectionOptions options) {
        if (options.option04) {
            // A null result leaves the menu without a default item; otherwise Enter becomes the
            // item's accelerator.
            ActionMenuItem item = actions.createGridFsItem(menu);
            if (item != null) {
                item.setAccelerator(SWT.CR);
                menu.setDefaultItem(item);
            }
        }
    }

    private void addDropItems(Menu menu, ConnectionOptions options) {
        if (options.option17) {
            actions.addExtraItems(menu, options, false, true);
        }
        // The separator call happens whenever option40 is set, even when the permission check
        // leaves out the Drop item.
        if (options.option40) {
            if (PermissionChecker.isAllowed(Feature.GRIDFS_BUCKET_MANAGEMENT)) {
                MenuHelper.addConfiguredItem(
                        menu,
                        new ConfiguredMenuItem(
                                "D&rop " + DocumentMessages.inflect("Bucket", !options.option19),
                                MenuAction.MAIN_MENU_GRIDFS_DROP,
                                true,
                                appWindow.getTreeHelper()::dropBuckets));
            }
            MenuHelper.addTrailingSeparator(menu);
        }
    }

    /**
     * IntelliShell comes before server info, and each is followed by its own separator call.
     */
    private void addIntegrationItems(Menu menu, ConnectionOptions options) {
        if (options.option03) {
            actions.createIntelliShellItem(menu, "Open Inte&lliShell");
            MenuHelper.addTrailingSeparator(menu);
        }
        if (options.option02) {
            actions.addServerInfoMenu(menu);
            MenuHelper.addTrailingSeparator(menu);
        }
    }
}
