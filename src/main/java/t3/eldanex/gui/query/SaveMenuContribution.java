/*
 * Adds a cascade save entry to a menu when tools integration is available, backed by a lazily
 * built NameSelector. The selector wraps a TaskNameField that builds a LensRequest from the
 * editor's enabled stages and options. It is chained with a source that reports the current
 * pipeline's conversion error. Stages and options are pulled from the suppliers on every build, so
 * each request reflects the editor at the moment it is built.
 */
package t3.eldanex.gui.query;

import java.util.List;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.bson.Document;
import org.eclipse.swt.widgets.Menu;

import t3.menu.ServerMenus;
import t3.lens.LensPipeline;
import t3.lens.LensRequest;
import t3.lens.LensStage;
import t3.tasks.ui.NameSelector;
import t3.tasks.ui.RemoteSaveMenu;
import t3.tasks.ui.TaskNameField;

final class SaveMenuContribution implements MenuContribution {

    private static final String saveLabel = "&Save on Remote Server";

    private final AggregationEditor owner;

    /**
     * Expected to supply a List of AggregationStage. The raw value is cast in
     * buildQueryFromStages.
     */
    private final Supplier stagesSupplier;

    /**
     * Expected to supply an org.bson Document or null. The raw value is cast in hasExtraOptions.
     */
    private final Supplier optionsSupplier;

    /**
     * Created on the first getMenuItem call that passes the check and reused afterwards. The
     * suppliers keep its content current.
     */
    private NameSelector remoteMenuItem;

    SaveMenuContribution(AggregationEditor owner,
                                Supplier stagesSupplier,
                                Supplier optionsSupplier) {
        this.owner = owner;
        this.stagesSupplier = stagesSupplier;
        this.optionsSupplier = optionsSupplier;
    }

    @Override
    public void contributeToMenu(Menu parent) {
        // When the availability check returns false, no entry is added to the menu.
        getMenuItem(ServerMenus::isToolsIntegrationAvailable).ifPresent(removeServerItem ->
            RemoteSaveMenu.addCascadeMenu(parent, saveLabel, removeServerItem));
    }

    Optional<NameSelector> getMenuItem(BooleanSupplier isAtlasAggregate) {
        if (!isAtlasAggregate.getAsBoolean()) {
            return Optional.empty();
        }
        if (remoteMenuItem == null) {
            TaskNameField taskNameField = new TaskNameField(owner, this::buildQuery, owner::getViewName);
            // The error lambda rebuilds the pipeline each time it is called rather than caching a
            // result.
            remoteMenuItem = new ChainedOptionalSource(taskNameField, () -> buildQueryFromStages().getError());
        }
        return Optional.of(remoteMenuItem);
    }

    LensRequest buildQuery() {
        LensPipeline lensPipeline = buildQueryFromStages();
        // A pipeline that failed to convert stops the build with an IllegalStateException that
        // carries the conversion error.
        lensPipeline.getError().ifPresent(err -> { throw new IllegalStateException(err); });

        return new LensRequest(owner.getConnection(), owner.getDatabaseName(),
                owner.getCollectionName(),
                lensPipeline.query(), lensPipeline.projection(),
                null, 0, 0,
                hasExtraOptions(),
                true);
    }

    private LensPipeline buildQueryFromStages() {
        // Disabled stages are left out. Each enabled stage passes on its operator name and raw
        // stage text for conversion.
        return LensPipeline.fromStages(((List<AggregationStage>)stagesSupplier.get()).stream()
                .filter(AggregationStage::isEnabled)
                .map(as -> new LensStage(as.getOperatorName(), as.getStageText()))
                .toList());
    }

    private boolean hasExtraOptions() {
        Document optionsDocument = (Document)optionsSupplier.get();
        // Extra options count only for a non-null options document whose JSON text
        // LensRequest.optionsHaveCollation accepts.
        return optionsDocument != null && LensRequest.optionsHaveCollation(optionsDocument.toJson());
    }
}
