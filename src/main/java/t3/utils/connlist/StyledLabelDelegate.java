/*
 * Adapts a plain column label provider to the styled label provider interface, so a viewer that
 * expects styled text can use it. The styled text is the delegate's plain text with no styling.
 * All label, color, font, tooltip, listener and disposal calls go straight to the delegate, so
 * this wrapper keeps no state of its own.
 */
package t3.utils.connlist;

import com.google.common.base.Strings;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider.IStyledLabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerColumn;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;

public class StyledLabelDelegate extends ColumnLabelProvider implements IStyledLabelProvider
{

	/**
	 * Receives every call; this class adds nothing but the styled-text conversion.
	 */
	private final ColumnLabelProvider delegate;

	public StyledLabelDelegate(ColumnLabelProvider delegate)
	{
		this.delegate = delegate;
	}

	@Override
	public StyledString getStyledText(Object element)
	{
		// A null text becomes an empty styled string with no style ranges, so callers never get
		// null.
		return new StyledString().append(Strings.nullToEmpty(this.delegate.getText(element)));
	}

	@Override
	public Image getImage(Object element)
	{
		return this.delegate.getImage(element);
	}

	@Override
	public void addListener(ILabelProviderListener listener)
	{
		// Listeners are registered on the delegate, not on this object, so label change events
		// come from the delegate.
		this.delegate.addListener(listener);
	}

	@Override
	public void dispose()
	{
		// Disposing this wrapper disposes the delegate too, so the wrapper governs the delegate's
		// lifetime.
		this.delegate.dispose();
	}

	@Override
	public boolean isLabelProperty(Object element, String property)
	{
		return this.delegate.isLabelProperty(element, property);
	}

	@Override
	public void removeListener(ILabelProviderListener listener)
	{
		this.delegate.removeListener(listener);
	}

	@Override
	public void update(ViewerCell cell)
	{
		// Cell updates run the delegate's own update logic, not the styled text built above.
		this.delegate.update(cell);
	}

	@Override
	public Font getFont(Object element)
	{
		return this.delegate.getFont(element);
	}

	@Override
	public Color getBackground(Object element)
	{
		return this.delegate.getBackground(element);
	}

	@Override
	public Color getForeground(Object element)
	{
		return this.delegate.getForeground(element);
	}

	@Override
	public String getText(Object element)
	{
		return this.delegate.getText(element);
	}

	@Override
	public Image getToolTipImage(Object object)
	{
		return this.delegate.getToolTipImage(object);
	}

	@Override
	public String getToolTipText(Object element)
	{
		return this.delegate.getToolTipText(element);
	}

	@Override
	public Color getToolTipBackgroundColor(Object object)
	{
		return this.delegate.getToolTipBackgroundColor(object);
	}

	@Override
	public Color getToolTipForegroundColor(Object object)
	{
		return this.delegate.getToolTipForegroundColor(object);
	}

	@Override
	public Font getToolTipFont(Object object)
	{
		return this.delegate.getToolTipFont(object);
	}

	@Override
	public Point getToolTipShift(Object object)
	{
		return this.delegate.getToolTipShift(object);
	}

	@Override
	public boolean useNativeToolTip(Object object)
	{
		return this.delegate.useNativeToolTip(object);
	}

	@Override
	public int getToolTipTimeDisplayed(Object object)
	{
		return this.delegate.getToolTipTimeDisplayed(object);
	}

	@Override
	public int getToolTipDisplayDelayTime(Object object)
	{
		return this.delegate.getToolTipDisplayDelayTime(object);
	}

	@Override
	public int getToolTipStyle(Object object)
	{
		return this.delegate.getToolTipStyle(object);
	}

	@Override
	public void dispose(ColumnViewer viewer, ViewerColumn column)
	{
		// Passes the viewer and column through to the delegate unchanged.
		this.delegate.dispose(viewer, column);
	}
}
