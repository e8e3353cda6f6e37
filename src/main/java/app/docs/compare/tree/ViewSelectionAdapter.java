package app.docs.compare.tree;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import app.utils.PlatformUtils;

/**
 * Updates the selection when the combo selection changes and expands the trees again.
 */
class ViewSelectionAdapter extends SelectionAdapter {

    final ComparisonController owner;
    /**
     * Starts true only on Windows, so elsewhere every event expands the trees.
     */
    boolean skipFirstEvent = PlatformUtils.isWindows();


    ViewSelectionAdapter( ComparisonController owner ) {
        this.owner = owner;
    }


    @Override
    public void widgetSelected( SelectionEvent event ) {
        // The stored selection is kept when the combo has no selected entry, index -1.
        if ( owner.kindCombo.getSelectionIndex() >= 0 ) {
            owner.selection = owner.getSelection();
        }

        // On Windows the first selection event is skipped
        if ( skipFirstEvent ) {
            skipFirstEvent = false;
        } else {
            // Expands to the owner's level around the stored selection, which may date from an
            // earlier event.
            owner.expand( owner.expandLevel, owner.selection );
        }
    }

}
