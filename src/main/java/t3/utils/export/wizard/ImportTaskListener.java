/*
 * Reacts to the end of a target page's preview task that was tagged with a request token. On
 * success, on the UI thread, it seeds the masking unit from the MaskingUnitSource with a mapping
 * built from the sink's documents when none exists. It then normalizes and formats the documents
 * and shows them only if the viewer is alive and the token still matches. Cancel and error clear
 * the busy state, then clear the viewer or show the exception message.
 */
package t3.utils.export.wizard;

import java.util.List;
import java.util.stream.Collectors;

import app.utils.DocumentUtils;
import eldanex.gui.datamasking.datamaskinggui.datamaskingtab.DataMaskingUnit;
import eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingMethod;
import app.utils.TableMappingBuilder;
import app.utils.hex.MongoConverter;
import t3.utils.data.tasks.events.TaskListener;
import t3.tasks.TaskResult;
import t3.utils.export.task.sink.ListSink;
import t3.utils.swt.SwtUtils;
import t3.utils.document.DocumentAttribute;
import t3.utils.sqlexport.mapping.TableMapping;

class ImportTaskListener implements TaskListener {

    final ListSink sink;
    final MaskingUnitSource details;
    final Integer token;
    final TargetPage page;

    ImportTaskListener(TargetPage p, ListSink s, MaskingUnitSource d, Integer t) {
        page = p;
        sink = s;
        details = d;
        token = t;
    }

    @Override
    public void onSuccess(TaskResult result) {
        ListSink sink = this.sink;
        MaskingUnitSource details = this.details;
        Integer token = this.token;

        SwtUtils.runInUiThread(() -> {
            MongoConverter c = new MongoConverter();

            List<DocumentAttribute> contents = sink.getDocuments();
            // Unlike the collection page's export listener, all document work here, the mapping
            // included, runs inside the UI runnable.
            TableMapping map = TableMappingBuilder.build(page.collectionName, contents, true, true, true);
            DataMaskingUnit unit = details.getMaskingUnit();
            if (unit.getMapping() == null)
                unit.setMapping(new MaskingMethod(map));

            contents.forEach(DocumentUtils::normalize);

            List<String> audit = contents.stream()
                    .map(d -> c.getFormatter().format(d).text)
                    .collect(Collectors.toList());

            if (SwtUtils.isDisposed(page.previewViewer)) {
                return;
            }

            // only the most recent request may update the preview
            if (page.previewRequests.getRequestIds().isEmpty()
                    || !token.equals(page.previewRequests.getRequestIds().get(0))) {
                // Reached when the request list is empty or index 0 holds another id, compared
                // with Integer.equals because the token is boxed. The formatted result is then
                // dropped and the viewer is left as it is.
                return;
            }

            page.previewViewer.setBusy(false);
            page.previewViewer.setResults(audit);
        });
    }

    @Override
    public void onCancel(TaskResult result) {
        SwtUtils.runInUiThread(() -> {
            if (SwtUtils.isDisposed(page.previewViewer)) {
                return;
            }
            page.previewViewer.setBusy(false);
            page.previewViewer.clear();
        });
    }

    @Override
    public void onError(TaskResult result, Throwable exception) {
        SwtUtils.runInUiThread(() -> {
            if (SwtUtils.isDisposed(page.previewViewer)) {
                return;
            }
            page.previewViewer.setBusy(false);
            page.previewViewer.setErrorMessage(exception.getMessage());
        });
    }

}
