package t3.utils.export.wizard;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

import eldanex.gui.datamasking.datamaskinggui.datamaskingtab.CopyTaskContext;
import eldanex.gui.datamasking.datamaskinggui.datamaskingtab.DataMaskingUnit;
import t3.utils.export.run.ImportRunner;
import t3.utils.export.task.sink.ListSink;

/**
 * The masking part of an import's target: the masking of the imported documents, with a preview of
 * a sample of what the import reads ("Preview", or double-click the preview, reads it again).
 */
class TargetPage implements MaskingUnitSource {

    final ImportPanel panel;
    /**
     * Every call to getMaskingUnit returns this same instance.
     */
    final DataMaskingUnit maskingUnit = DataMaskingUnit.create(new CopyTaskContext(null, null), "", "");
    final DocumentPreview previewViewer;
    final PreviewRequests previewRequests = new PreviewRequests();
    /** The target collection's name; null until one is entered. */
    String collectionName;

    TargetPage(ImportPanel panel, Composite parent) {
        this.panel = panel;
        Button preview = new Button(parent, SWT.PUSH);
        preview.setText("Preview");
        preview.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 4, 1));
        preview.addSelectionListener(new TargetSelectionListener(this));
        SashForm masking = new SashForm(parent, SWT.HORIZONTAL);
        GridData area = new GridData(SWT.FILL, SWT.TOP, true, false, 4, 1);
        // A fixed height for masking and preview. The editor's scrolled form takes up any
        // overflow.
        area.heightHint = 190;
        masking.setLayoutData(area);
        new MaskingSection(masking, maskingUnit);
        previewViewer = new DocumentPreview(masking, SWT.NONE);
        previewViewer.getTextControl().addMouseListener(new TargetDoubleClickListener(this));
    }

    @Override
    public DataMaskingUnit getMaskingUnit() {
        return maskingUnit;
    }

    /** Reads the preview's sample from the import's source, as configured now. */
    void runSecondaryAction() {
        // Each click takes a newer token, and only the newest request may fill the preview.
        Integer token = previewRequests.next();
        previewViewer.setBusy(true);
        // A fresh sink per request, so two reads never mix into one sample.
        ListSink sink = new ListSink();
        // The spec is built now, from the form as it stands.
        ImportRunner runner = new ImportRunner(panel.toSpec());
        // runner::source is called on the background thread, not here.
        SampleReader.read(runner::source, sink, new ImportTaskListener(this, sink, this, token));
    }
}
