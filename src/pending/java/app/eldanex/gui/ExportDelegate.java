/*
 * Forwards jobs from the GUI to the managers of the application context and then asks the
 * connections view to refresh. Each method hands its job to exactly one manager, and every export
 * submission gets a fresh DefaultExportOptions. setFeature is the only method that does not
 * refresh the view.
 */
package app.eldanex.gui;

import java.util.List;
import java.util.UUID;

import eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingJob;
import t3.eldanex.gui.features.FeatureTask;
import t3.eldanex.gui.model.ScriptJob;
import t3.eldanex.gui.resources.ConnectionsView;
import t3.eldanex.mongodb.app.MongoApp;
import t3.utils.config.export.DefaultExportOptions;
import t3.utils.config.export.ExportOptions;
import t3.utils.export.ExportJob;
import t3.utils.export.MultiExportJob;
import t3.model.ExportItem;
import t3.utils.importer.ImportSettings;
import t3.utils.sqlexport.SqlExportJob;
import t3.utils.swt.SwtUtils;

/**
 * A delegate class to forward export jobs to the application model and update the UI.
 */
final class ExportDelegate {

    private final MongoApp appContext;

    private final ConnectionsView refresher;

    ExportDelegate(MongoApp appContext, ConnectionsView refresher) {
        this.appContext = appContext;
        this.refresher = refresher;
    }

    void applyDisplay(ExportJob job, boolean reuseWindow) {
        appContext.getExportManager().submit(job, createDefaultOptions(), reuseWindow);
        refresher.refresh();
    }

    void applyMasking(MaskingJob job, List sources, boolean isCache) {
        appContext.getMaskingManager().submit(job, sources, isCache);
        refresher.refresh();
    }

    void setFeature(FeatureTask feature, boolean enable) {
        appContext.getFeatureManager().submit(feature, enable);
    }

    void exportWithCallback(MultiExportJob job, boolean isCache) {
        // The connection id comes from the first item, so the job must hold at least one item and
        // the cast expects that item to be an ExportItem.
        UUID connectionId = ((ExportItem) job.getItems().get(0)).getSource().getConnectionId();
        // refreshes the first item's connection on the UI thread
        Runnable callback =
                () -> SwtUtils.asyncExec(() -> appContext.refreshConnection(connectionId));
        // The callback goes to the manager together with the job, so the connection refresh
        // follows the export while the view refresh below runs right after submission.
        appContext.getExportManager()
                .submit(job, createDefaultOptions(), callback,
                        isCache);
        refresher.refresh();
    }

    void applySqlExport(SqlExportJob job, boolean isCache) {
        appContext.getSqlManager().submit(job, isCache);
        refresher.refresh();
    }

    void importDocuments(ImportSettings dialog, boolean isCache)
            throws Exception {
        // If runImport throws, the exception propagates and the view is not refreshed.
        appContext.getSqlManager()
                .runImport(dialog.getTarget(), dialog, isCache);
        refresher.refresh();
    }

    /**
     * This overload sends a ScriptJob to the script manager, not to the masking manager.
     */
    void applyMasking(ScriptJob sj, boolean isCache) {
        appContext.getScriptManager().submit(sj, isCache);
        refresher.refresh();
    }

    private ExportOptions createDefaultOptions() {
        // A new options object is made for each submission, so no options are shared between jobs.
        return new DefaultExportOptions();
    }

}
