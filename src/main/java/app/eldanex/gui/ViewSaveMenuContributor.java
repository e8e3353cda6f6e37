package app.eldanex.gui;

import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.eclipse.swt.widgets.Menu;

import t3.menu.ServerMenus;
import t3.lens.LensRequest;
import t3.tasks.ui.NameSelector;
import t3.tasks.ui.RemoteSaveMenu;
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
     * @param nameSupplier supplies the name of the view the tab shows, if any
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
                task -> RemoteSaveMenu.addCascadeMenu(menu, SAVE_VIEW_LABEL, (NameSelector) task)
        );
    }

    Optional actionIfEnabled(BooleanSupplier condition) {
        if (!condition.getAsBoolean()) {
            return Optional.empty();
        }

        if (cachedAction == null) {
            // The request is built through a method reference, so it reads the context at run
            // time, not when the action is cached; the name is the one the view name must differ
            // from.
            cachedAction = new TaskNameField(
                    context, this::buildRequest, nameSupplier
            );
        }
        return Optional.of(cachedAction);
    }

    LensRequest buildRequest() {
        return new LensRequest(
                context.getConnection(), context.getDatabaseName(),
                context.getCollectionName(), context.getQuery(), context.getProjection(),
                context.getSort(), context.getSkip(), context.getLimit(),
                LensRequest.optionsHaveCollation(DocumentMessages.normalize(context.getQueryOptions())),
                false
        );
    }
}
