/*
 * Reacts to the end of a collection page's preview task. On success it reads the documents
 * collected by the ListSink and seeds the page's masking unit with a mapping built from them if
 * none is set. Then, on the UI thread, it normalizes each document and formats it into text for
 * the preview viewer. Cancel clears the viewer and an error shows the exception message. Every
 * path clears the busy state unless the viewer is already disposed.
 */
package t3.utils.export.wizard;

import java.util.List;
import java.util.stream.Collectors;

import app.utils.DocumentUtils;
import eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingMethod;
import app.utils.TableMappingBuilder;
import app.utils.hex.MongoConverter;
import t3.utils.data.tasks.events.TaskListener;
import t3.tasks.TaskResult;
import t3.utils.export.task.sink.ListSink;
import t3.utils.swt.SwtUtils;
import t3.utils.document.DocumentAttribute;
import t3.utils.sqlexport.mapping.TableMapping;

class ExportTaskListener implements TaskListener {

    final ListSink sink;
    final CollectionPage page;

    ExportTaskListener(CollectionPage p, ListSink s) {
        page = p;
        sink = s;
    }

    @Override
    public void onSuccess(TaskResult result) {
        MongoConverter c = new MongoConverter();

        List<DocumentAttribute> contents = sink.getDocuments();
        // The mapping is built before normalization, from the documents as the sink holds them,
        // and an existing mapping is kept rather than replaced.
        TableMapping map = TableMappingBuilder.build(page.collectionName, contents, true, true, true);
        if (page.maskingUnit.getMapping() == null)
            page.maskingUnit.setMapping(new MaskingMethod(map));

        SwtUtils.runInUiThread(() -> {
            contents.forEach(DocumentUtils::normalize);
            List<String> audit = contents.stream()
                    .map(d -> c.getFormatter().format(d).text)
                    .collect(Collectors.toList());

            // The task can end after the page's viewer is disposed; this check keeps the runnable
            // from touching it then.
            if (SwtUtils.isDisposed(page.previewViewer)) {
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
