/*
 * Gives a viewer styled labels by passing each element to the function supplied at construction.
 */
package app.searchindex.ui;

import java.util.function.Function;

import org.eclipse.jface.viewers.StyledString;

import t3.utils.swt.StyledTextLabelProvider;

class StyledLabelProvider extends StyledTextLabelProvider {

    final Function labelFunction;
    final IndexTreePanel owner;

    StyledLabelProvider(final IndexTreePanel owner, final Function labelFunction) {
        super();
        this.owner = owner;
        this.labelFunction = labelFunction;
    }

    /**
     * The function's result is cast, so it must return a StyledString or null; any other type
     * throws ClassCastException.
     */
    public StyledString getStyledText(final Object element) {
        return (StyledString) labelFunction.apply(element);
    }
}
