/*
 * Wraps another ColumnLabelProvider so that each label property comes from the delegate when it
 * gives a non-null value, and from ColumnLabelProvider's own default otherwise.
 */
package app.utils.docsview;

import java.util.Optional;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;

import org.eclipse.jface.viewers.ColumnLabelProvider;

public class DelegatingLabelProvider extends ColumnLabelProvider {

	private ColumnLabelProvider delegate;

	public DelegatingLabelProvider(ColumnLabelProvider delegate) {
		this.delegate = delegate;
	}

	@Override
	public String getText(Object element) {
		// orElseGet keeps the fallback lazy, so super is called only when the delegate returns
		// null. For text, that fallback is LabelProvider's default: the element's toString(), or
		// an empty string for a null element.
		return Optional.ofNullable(delegate.getText(element)).orElseGet(() -> super.getText(element));
	}
	@Override
	public Image getImage(Object element) {
		return Optional.ofNullable(delegate.getImage(element)).orElseGet(() -> super.getImage(element));
	}
	@Override
	public Font getFont(Object element) {
		return Optional.ofNullable(delegate.getFont(element)).orElseGet(() -> super.getFont(element));
	}
	@Override
	public String getToolTipText(Object element) {
		return Optional.ofNullable(delegate.getToolTipText(element)).orElseGet(() -> super.getToolTipText(element));
	}
	@Override
	public Color getBackground(Object element) {
		return Optional.ofNullable(delegate.getBackground(element)).orElseGet(() -> super.getBackground(element));
	}
	@Override
	public Color getForeground(Object element) {
		return Optional.ofNullable(delegate.getForeground(element)).orElseGet(() -> super.getForeground(element));
	}

}
