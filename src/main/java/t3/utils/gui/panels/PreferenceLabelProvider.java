/*
 * Supplies labels and fonts for preference path nodes in a JFace column viewer, taking both from
 * the node itself and the shared JFace font registry.
 */
package t3.utils.gui.panels;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Font;

import t3.utils.gui.preferences.model.PathNode;

/**
 * Shows default entries in the default font and all other entries in bold font.
 */
class PreferenceLabelProvider extends ColumnLabelProvider {

    @Override
    public String getText(final Object element) {
        // The cast assumes the viewer's content provider yields only PathNode elements; any other
        // element fails with ClassCastException.
        return ((PathNode) element).getName();
    }

    @Override
    public Font getFont(final Object element) {
        // Registry fonts are shared and must not be disposed by this provider.
        if (((PathNode) element).isDefault()) {
            return JFaceResources.getFontRegistry().get(JFaceResources.DEFAULT_FONT);
        }
        return JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT);
    }
}
