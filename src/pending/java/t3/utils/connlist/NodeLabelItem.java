package t3.utils.connlist;

import t3.utils.catalog.entry.NamedEntry;
import t3.utils.connlist.folders.ContainerNode;

public class NodeLabelItem  extends RevealTarget 
{

	private NamedEntry entry;
	
	/**
	 * Both constructors add the item to its parent right away.
	 */
	public NodeLabelItem(String name, ContainerNode parent)
	{
		super(name, parent);
		parent.addItem(this);
		this.entry = null;
	}
	
	public NodeLabelItem(NamedEntry ent, ContainerNode parent)
	{
		super(ent.getName(), parent);
		parent.addItem(this);
		this.entry = ent;
	}
	
	public NamedEntry getEntry()
	{
		return this.entry;
	}

	public void setEntry(NamedEntry si)
	{
		this.entry = si;
		refreshLabel();
	}

	public void refreshLabel()
	{
		// Throws if entry is null, which it is after the name-only constructor.
		setName(this.entry.getName());
	}

}
