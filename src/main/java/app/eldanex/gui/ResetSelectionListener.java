package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Clears the two other hint option buttons and switches the panel's index
 * hint to an index spec document.
 */
class ResetSelectionListener
    extends SelectionAdapter
{
    //~ Instance fields --------------------------------------------------------

    /**
     * The panel whose index hint controls are updated.
     */
    final IndexHintComposite2  panel;

    //~ Constructors -----------------------------------------------------------

    /**
     * Creates a new ResetSelectionListener object.
     *
     * @param panel The panel whose index hint controls are updated.
     */
    ResetSelectionListener(IndexHintComposite2 panel)
    {
        super();
        this.panel = panel;
    }

    //~ Methods ----------------------------------------------------------------

    @Override public void widgetSelected(SelectionEvent e)
    {
        // The three hint buttons work as a group where only one is selected at a time, so the
        // other two are cleared by hand.
        this.panel.collectionScanButton.setSelection(false);
        this.panel.indexNameButton.setSelection(false);
        this.panel.indexHintType = IndexHintType.INDEX_SPEC_DOC;

        // Editors are refreshed and state updated before the change is fired, so listeners see the
        // new hint type in place.
        this.panel.refreshEditors();
        this.panel.computeHintValue();

        this.panel.fireChanged();
    }
}
