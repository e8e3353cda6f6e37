/*
 * Supplies labels for document nodes. The text comes from DocsOptions.formatLabel, and the
 * foreground colour comes from the node's ColorProperty extension, if it has one.
 */
package app.utils.docsview;

import java.util.Optional;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Color;

import app.utils.DocsOptions;
import t3.utils.document.ColorProperty;
import t3.utils.document.DocumentNode;

public class DocumentLabelProvider extends ColumnLabelProvider {

    protected DocsOptions textProvider;

    public DocumentLabelProvider(DocsOptions textProvider) {
        super();
        this.textProvider = textProvider;
    }

    @Override
    public String getText(final Object element) {
        // Any element that is not a DocumentNode gets an empty label.
        if (element instanceof DocumentNode) {
            return textProvider.formatLabel((DocumentNode) element);
        }
        return "";
    }

    /** The label as styled text, for viewers that draw styled labels. */
    public StyledString getStyledText(final Object element) {
        // The plain label text is wrapped with no styles applied.
        return new StyledString(getText(element));
    }

    @Override
    public Color getBackground(final Object element) {
        return super.getBackground(element);
    }

    @Override
    public Color getForeground(final Object element) {
        if (!(element instanceof DocumentNode)) {
            return super.getBackground(element);
        }
        Optional<ColorProperty> opt_color =
                ((DocumentNode) element).findExtension(ColorProperty.class);
        // With no ColorProperty this returns null, which JFace treats as the default foreground
        // colour.
        return opt_color.map(ColorProperty::getColor).orElse(null);
    }
}
