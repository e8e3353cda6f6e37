package app.eldanex.gui;

import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.eclipse.swt.widgets.Menu;

import t3.menu.ServerMenus;
import t3.lens.LensRequest;
import t3.tasks.menu.MenuItemFactory;
import t3.tasks.ui.TaskNameField;
import app.utils.DocumentMessages;

/**
 * Contributes the "Save as View on Remote Server" menu item to a menu.
 * The action is created lazily and reused.
 */
final class ViewSaveMenuContributor {

    /** Label shown in the context menu item. */
    private static final String SAVE_VIEW_LABEL = "Save as &View on Remote Server";

    private final ActivatableTool context;
    private final Supplier nameSupplier;
    /**
     * Created on first use and then reused for every later menu build.
     */
    private TaskNameField cachedAction;

    /**
     * @param context      the tool context supplying the request parameters
     * @param nameSupplier supplies the view name
     */
    ViewSaveMenuContributor(ActivatableTool context,
                            Supplier nameSupplier) {
        this.context = context;
        this.nameSupplier = nameSupplier;
    }

    /**
     * Adds the "Save as View" menu item to the given menu if the
     * feature check passes.
     */
    void contribute(Menu menu) {
        // The item is added only while tools integration is available; otherwise the menu is left
        // unchanged.
        actionIfEnabled(ServerMenus::isToolsIntegrationAvailable).ifPresent(
                task -> MenuItemFactory.addItem(menu, SAVE_VIEW_LABEL, task)
        );
    }

    Optional actionIfEnabled(BooleanSupplier condition) {
        if (!condition.getAsBoolean()) {
            return Optional.empty();
        }

        if (cachedAction == null) {
            // The request is built through a method reference, so it reads the context and name at
            // run time, not when the action is cached.
            cachedAction = new TaskNameField(
                    context, this::buildRequest
            );
        }
        return Optional.of(cachedAction);
    }

    LensRequest buildRequest() {
        return new LensRequest(
                context.getConnection(), context.getDatabaseName(),
                context.getCollectionName(), context.getQuery(), (String)nameSupplier.get(),
                context.getSort(), context.getProjection(),
                context.getSkip(), LensRequest.parseOptions(DocumentMessages.normalize(context.getQueryOptions())),
                false
        );
    }
}
