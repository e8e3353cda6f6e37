/*
 * Labels view contexts with their item's name. Inactive contexts are colored with the handler's
 * inactive color, and active ones keep the inherited foreground.
 */
package t3.utils.export.wizard;

import org.eclipse.swt.graphics.Color;

import t3.utils.viewers.ColoredLabelProvider;

class ForegroundLabelProvider extends ColoredLabelProvider {

    final HandlerEntry handler;

    ForegroundLabelProvider(HandlerEntry g) {
        handler = g;
    }

    public String textOf(ViewContext obj) {
        return obj.getItem().name;
    }

    public Color colorOf(ViewContext obj) {
        Color foreground;

        // The inherited color is fetched first and then replaced when the context is inactive.
        foreground = super.getForeground(obj);

        if (!obj.isActive()) {
            foreground = handler.inactiveColor;
        }

        return foreground;
    }

    @Override
    public Color getForeground(Object obj) {
        return colorOf((ViewContext) obj);
    }

    @Override
    public String getText(Object element) {
        return textOf((ViewContext) element);
    }

}
