/*
 * Hooks into a column viewer's editor support so that no viewer event, such as a mouse click or
 * key press, opens a cell editor; editing must be started by code that calls the viewer directly.
 */
package app.utils.docsview;

import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;

/**
 * Activation strategy that never activates a cell editor
 * from a viewer event.
 */
class CellEditorActivationStrategy
        extends ColumnViewerEditorActivationStrategy {

    final DragHost treeController;

    CellEditorActivationStrategy( DragHost treeController, ColumnViewer viewer ) {
        super( viewer );
        this.treeController = treeController;
    }

    @Override
    protected boolean isEditorActivationEvent(ColumnViewerEditorActivationEvent event) {
        return false;
    }
}
