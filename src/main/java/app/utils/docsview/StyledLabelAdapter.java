/*
 * Adapts a DocumentLabelProvider to JFace's IStyledLabelProvider. Plain labels go through the
 * DelegatingLabelProvider superclass, and styled text goes straight to the same delegate, which is
 * kept in a typed field for that call.
 */
package app.utils.docsview;

import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider.IStyledLabelProvider;
import org.eclipse.jface.viewers.StyledString;


public class StyledLabelAdapter extends DelegatingLabelProvider implements IStyledLabelProvider {

    private final DocumentLabelProvider delegate;

    public StyledLabelAdapter(DocumentLabelProvider delegate) {
        super(delegate);
        this.delegate = delegate;
    }

    @Override
    public StyledString getStyledText(Object element) {
        return delegate.getStyledText(element);
    }
}
