package t3.eldanex.gui.chatGPT.context;

import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;

/** Provides parent-child relationships for displaying context nodes in the tree view. */
final class ConversationTreeContentProvider implements ITreeContentProvider
{
	/**
	 * Returns the elements of a list input, otherwise an empty array.
	 *
	 * @param input Viewer input.
	 * @return the resulting object array.
	 */
	public Object[] getElements(Object input)
	{
		if (input instanceof List)
		{
			// Any List input is shown as top-level elements, in list order.
			return ((List)input).toArray();
		}
		return new Object[] {};
	}

	// Returns child context nodes for selected parent.
	@Override
	public Object[] getChildren(Object parentElement)
	{
		if (parentElement instanceof ContextNode)
		{
			ContextNode node = (ContextNode)parentElement;
			return node.children().toArray();
		}
		return new Object[] {};
	}

	/**
	 * Parent lookup is not supported; always returns null.
	 *
	 * @param element Tree element.
	 * @return always null.
	 */
	public Object getParent(Object element)
	{
		// With no parent lookup, the viewer cannot walk up from an element, for example to reveal
		// it.
		return null;
	}

	// Reports whether selected node has expandable children.
	@Override
	public boolean hasChildren(Object element)
	{
		// Leaf nodes show no expand arrow; elements that are not ContextNodes are always leaves.
		return (element instanceof ContextNode) && !((ContextNode)element).children().isEmpty();
	}
}
