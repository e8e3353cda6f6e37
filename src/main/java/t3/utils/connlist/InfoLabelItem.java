/*
 * Shows a named label inside a container and adds itself to that container on construction. It
 * offers a tooltip only when its styled tooltip text is not empty.
 */
package t3.utils.connlist;

import java.util.function.Consumer;

import org.eclipse.jface.viewers.StyledString;

import t3.utils.connlist.folders.ContainerNode;

public class InfoLabelItem extends RevealTarget
{
	public InfoLabelItem(String name, ContainerNode parent)
	{
		super(name, parent);
		parent.addItem(this);
	}

	@Override
    public boolean hasToolTip()
	{
		return !getStyledToolTip().isEmpty();
	}
	
	
	@Override
	public void fetchAsyncToolTipText(Consumer consumer, boolean isTreeHover)
	{
		StyledString content = getStyledToolTip();
		// With empty text the consumer is never called.
		if(!content.isEmpty())
		{
			consumer.accept(content);
		}
	}
}
