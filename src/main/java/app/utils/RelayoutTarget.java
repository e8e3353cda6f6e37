package app.utils;

import org.eclipse.swt.widgets.Composite;

import t3.utils.swt.SwtUtils;

/**
 * A control that can ask its enclosing layout containers to relayout.
 */
public interface RelayoutTarget {
    Composite getParent();

    boolean isDisposed();

    /**
     * Asks the enclosing layout containers to relayout, unless this control is disposed.
     */
    default void notifyIfAlive() {
        if (isDisposed()) {
            return;
        }
        notifyAncestors();
    }

    /**
     * Walks every alive ancestor rather than stopping at the first LayoutContainer, so nested
     * containers all relayout, innermost first.
     */
    default void notifyAncestors() {
        var parent = getParent();
        while (SwtUtils.isAlive(parent)) {
            if (parent instanceof LayoutContainer) {
                ((LayoutContainer) parent).relayout();
            }
            parent = parent.getParent();
        }
    }
}
