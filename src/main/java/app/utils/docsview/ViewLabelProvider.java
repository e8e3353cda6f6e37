/*
 * Supplies text, icons, colours, fonts and tooltips for the elements of a documents tree. Document
 * nodes show their escaped names, containers their optional name, and plain strings appear as-is
 * in the message font. MoreItem placeholders show how many entries remain. Node icons appear only
 * when showImages is set, and a node's ColorProperty extension overrides its foreground. With a
 * formatter set, ObjectId nodes get their formatted value as tooltip.
 */
package app.utils.docsview;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

import app.utils.DocsOptions;
import t3.utils.document.ColorProperty;
import t3.utils.document.DocumentContainer;
import t3.utils.document.DocumentNode;
import t3.utils.document.FieldType;

public class ViewLabelProvider extends BaseLabelProvider {

	public ViewLabelProvider(Font defaultFont, Font titleFont, Font messageFont, boolean showImages, DocsOptions formatter) {
		this.defaultFont = defaultFont;
		this.titleFont = titleFont;
		this.messageFont = messageFont;
		this.showImages = showImages;
		this.formatter = formatter;
	}

	protected Display display;
	protected Font defaultFont;
	protected Font titleFont;
	protected Font messageFont;
	protected boolean showImages;
	protected DocsOptions formatter;


	@Override public String getText(Object obj) {
		if (obj == null) return "";
		if (obj instanceof DocumentNode) return t3.utils.text.Escapers.escaper.escape(((DocumentNode) obj).getName());
		if (obj instanceof DocumentContainer) return ((DocumentContainer) obj).getName().orElse("");
		if (obj instanceof String) return (String) obj;
		// For example, 25 remaining entries display as "(25 more...)".
		if (obj instanceof MoreItem) return "(" +((MoreItem) obj).getRemaining() + " more...)";

		return "";
	}


	@Override public Image getImage(Object obj) {
		if (! (obj instanceof DocumentNode)) return null;
		if (showImages) return imageFor(((DocumentNode) obj).getFieldType());

		return null;
	}


	@Override public Color getBackground(Object element) {
		return super.getBackground(element);
	}


	@Override public Color getForeground(Object element) {
		if (! (element instanceof DocumentNode)) return super.getForeground(element);

		// Falls back to the inherited colour when the node carries no ColorProperty.
		return ((DocumentNode) element).findExtension(ColorProperty.class)
		                               .map(ColorProperty::getColor)
		                               .orElse(super.getForeground(element));
	}


	@Override public Font getFont(Object element) {
		if (element == null) return super.getFont(null);
		if (element instanceof String) return messageFont;

		return super.getFont(element);
	}


	@Override public String getToolTipText(Object element) {
		// Without a formatter every element, MoreItem included, gets the inherited tooltip.
		if (formatter == null) return super.getToolTipText(element);
		if (element instanceof MoreItem) return "Double-click to view more";
		if (! (element instanceof DocumentNode)) return super.getToolTipText(element);

		DocumentNode node = (DocumentNode) element;
		// Only ObjectId nodes get a formatted tooltip; other field types fall through to the
		// inherited one.
		if (node.getFieldType() == FieldType.OBJECT_ID) return formatter.formatValue(node.getValue());

		return super.getToolTipText(element);
	}
}
