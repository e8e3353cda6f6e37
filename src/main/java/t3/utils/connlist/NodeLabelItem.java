package t3.utils.connlist;

import t3.utils.access.Role;
import t3.utils.catalog.entry.NamedEntry;
import t3.utils.connlist.folders.ContainerNode;

public class NodeLabelItem  extends RevealTarget 
{

	private NamedEntry entry;

	/** The role this item stands for, when it is a role of its database. */
	private Role definition;
	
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

	public Role getDefinition()
	{
		return this.definition;
	}

	/** Holds the role's new definition, under its name. */
	public void setRole(Role role)
	{
		this.definition = role;
		setName(role.getName());
	}

	public void refreshLabel()
	{
		// Throws if entry is null, which it is after the name-only constructor.
		setName(this.entry.getName());
	}

}
