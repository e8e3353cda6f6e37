/*
 * Tree content provider for the flat list of chosen elements: a List input yields its items as
 * top-level elements, and no element has children or a parent.
 */
package t3.utils.gui.connection;

import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Provides the actual "chosen" elements
 */
class ChosenContentProvider implements ITreeContentProvider {

    final FieldChooserDialog owner;

    ChosenContentProvider(FieldChooserDialog owner) {
        this.owner = owner;
    }

    public Object[] getElements(Object inputElement) {
        // Any input that isn't a List, including null, leaves the viewer empty.
        if (inputElement instanceof List) {
            return ((List<?>) inputElement).toArray();
        }

        return new Object[0];
    }

    public Object[] getChildren(Object parentElement) {
        return new Object[0];
    }

    public Object getParent(Object element) {
        return null;
    }

    public boolean hasChildren(Object element) {
        return false;
    }

    public void dispose() {

    }

    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {

    }
}
