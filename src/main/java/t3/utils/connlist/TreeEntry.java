/*
 * Holds a tree entry's fixed name with flags for whether it is hidden, expandable and clustered.
 */
package t3.utils.connlist;

public class TreeEntry
{
	private final String name;
	/**
	 * Only hidden can change after construction, through setHidden; expandable has no setter.
	 */
	private boolean hidden, expandable;
	/**
	 * False after every constructor; only setClustered changes it.
	 */
	private boolean clustered;
	

	public String getName()
	{
		return this.name;
	}
	
	public boolean isExpandable()
	{
		return this.expandable;
	}
	
	public TreeEntry(String name, boolean hidden, boolean expandable)
	{
		this.name = name;
		this.hidden = hidden;
		this.expandable = expandable;
	}
	
	/**************************************************************************
	 * Constructor
	 *************************************************************************/
	public TreeEntry(String name, boolean hidden)
	{
		this(name, hidden, false);
	}
	
	/**************************************************************************
	 * Constructor
	 *************************************************************************/
	public TreeEntry(String name)
	{
		// Leaves expandable and clustered false, the same result as calling the three-argument
		// constructor with false, false.
		this.name = name;
		this.hidden = false;
	}

	public void setHidden(boolean hidden)
	{
		this.hidden = hidden;
	}
	
	public boolean isHidden()
	{
		return this.hidden;
	}

	/** For an index: the clustered index of a clustered collection. */
	public boolean isClustered()
	{
		return this.clustered;
	}

	public void setClustered(boolean clustered)
	{
		this.clustered = clustered;
	}

}
