/*
 * Flat content provider: the viewer input must be a FieldMasking array whose items are the
 * top-level elements, none with children.
 */
package eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.Objects;

import org.eclipse.jface.viewers.ITreeContentProvider;

class UnitTreeContentProvider implements ITreeContentProvider {
    final FieldMaskingEditor host;

    UnitTreeContentProvider(FieldMaskingEditor host) {
        this.host = host;
    }

    @Override
    public Object[] getElements(Object obj) {
        // A null input yields an empty array; an input of any other type fails the cast with
        // ClassCastException.
        return Objects.requireNonNullElseGet((FieldMasking[])obj, () -> new Object[0]);
    }

    @Override
    public Object[] getChildren(Object parent) {
        return new Object[0];
    }

    @Override
    public Object getParent(Object child) {
        return null;
    }

    @Override
    public boolean hasChildren(Object element) {
        return false;
    }
}
