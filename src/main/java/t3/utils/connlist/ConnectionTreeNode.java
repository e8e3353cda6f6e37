/*
 * Represents one server connection as the root of a tree of database nodes. Replica set
 * connections that are not member connections also get a roles folder. Building a node lists the
 * connection's databases; create also registers the node's state, which toPropertyMap gives as the
 * connection id plus parent and host data. Name, color and restriction come from the connection
 * and its settings, and two nodes are equal when their connection settings are equal. Tooltip text
 * is built in a background task and handed to the caller's consumer from that task.
 */
package t3.utils.connlist;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeSet;
import java.util.function.Consumer;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Color;

import app.eldanex.gui.StyledStrings;
import t3.model.RestrictionLevel;
import app.utils.BackgroundTask;
import t3.utils.state.CompositeBase;
import t3.utils.state.CompositeKind;
import t3.utils.state.Restorable;
import app.utils.connman.MongoServerConnection;
import app.utils.connman.ConnectionSettings;
import app.utils.connman.ReadPreferenceMode;
import t3.utils.connman.model.ServerEntry;
import app.utils.connman.mongodb.MongoUtils;

public final class ConnectionTreeNode extends ColorableItem implements Restorable, ParentedNode
{	
	private MongoServerConnection connection;
	private ObjectFolderNode folderNode = null;
	/**
	 * Filled through addDatabase and emptied by refreshChildren; getDatabases hands out this live
	 * list.
	 */
	private final List<DatabaseNode> children = new ArrayList<>();
	
	private static final String NODE_TYPE_NAME = "ConnectionNode";
	
	/**
	 * Use this factory when the node must be registered; the constructor alone never calls
	 * initState.
	 */
	public static ConnectionTreeNode create(MongoServerConnection connection)
	{
		ConnectionTreeNode node = new ConnectionTreeNode(connection);
		node.initializeNode();
		return node;
	}

	
	/**************************************************************************
	 * Constructor
	 *************************************************************************/
	public ConnectionTreeNode(MongoServerConnection connection)
	{
		this.connection = connection;	
		// Lists the databases while constructing, so building a node already asks the connection
		// for database names.
		refreshChildren(connection);

		// Only a replica set connection that is not itself a member gets the roles folder;
		// otherwise getRolesFolder returns null.
		if(connection.isReplicaSet() && !connection.isMemberConnection())
		{
			folderNode = new ObjectFolderNode(this);
		}
	}

	
    /**
     * Rebuilds a node from saved state through the connection the property map supplies.
     */
    ConnectionTreeNode(PropertyMap inMap, CompositeKind kind)
	{
		this(inMap.getConnection());
	}
	
	
	/**
	 * Clears the children and rebuilds them from the database names the server lists now, in sorted,
	 * de-duplicated order. Null names leave the list empty. DatabaseNode is given this node as
	 * parent and never added here, so the list only refills if DatabaseNode calls addDatabase.
	 */
	public void refreshChildren(MongoServerConnection connection)
	{
		children.clear();
		
		List databaseNames = connection.listDatabaseNames();
		if(databaseNames == null) return;

		TreeSet<String> databaseNameSet = new TreeSet<String>(databaseNames); //alphabetize
		for(String databaseName : databaseNameSet)
		{
			DatabaseNode dbNode = new DatabaseNode(databaseName, this);
			// Each database node loads its own children right after it is built.
			dbNode.loadChildren(); //add children
		}
	}
	
	
	/** Registers the new node, so that it is saved with the session. */
	private void initializeNode()
	{
		initState();
	}

	public ObjectFolderNode getRolesFolder()
	{
		return folderNode;
	}
	
	
	public List<DatabaseNode> getDatabases()
	{
		return this.children;
	}

	@Override
	public String getName()
	{
		return this.connection.getDisplayName();
	}
	
	@Override
	public MongoServerConnection getConnection()
	{
		return this.connection;
	}
	
	@Override
	public boolean isIndirectlyLocked()
	{
		return this.connection.getSettings().isRestricted();
	}
	
	@Override
	public RestrictionLevel getRestrictionLevel()
	{
		ConnectionSettings settings = this.connection.getSettings();
		if(settings.isLocked()) return RestrictionLevel.LOCKED;
		if(settings.isRestricted()) return RestrictionLevel.RESTRICTED;
		return RestrictionLevel.NONE;
	}


	@Override
	public ConnectionTreeNode getConnectionTreeNode() 
	{
		return this;
	}

	
	void addDatabase(DatabaseNode node)
	{
		this.children.add(node);
	}

	
	public void removeDatabase(DatabaseNode node)
	{
		this.children.remove(node);
	}

	
	public DatabaseNode findDatabase(String name)
	{
		// Linear scan with exact, case-sensitive name matching; returns the first match, or null
		// when none matches.
		for(Object child : this.children)
		{
			DatabaseNode database = (DatabaseNode)child;
			if(database.getName().equals(name)) return database;
		}
		
		return null;
	}


	@Override
	public ColorableItem getParentItem()
	{
		return null;
	}
	
	@Override
	public void setColor(Color color)
	{
		// The color lives in the connection's color setting, not in this node, so it follows the
		// connection.
		this.connection.getColorSetting().set(color);
	}

	@Override
	public Color getColor()
	{
		return this.connection.getColorSetting().get();
	}
	
	@Override
	public boolean hasToolTip()
	{
		return true;
	}

	
	@Override
	public void fetchAsyncToolTipText(Consumer consumer, boolean isTreeHover)
	{
		// Without a connection no task starts and the consumer is never called.
		if(getConnection() == null) return;
		
		// The text is built inside a background task, and the consumer is called from that task
		// once all lines are appended.
		BackgroundTask task = new BackgroundTask(() ->
		{
			ConnectionSettings settings = this.connection.getSettings();
			
			StyledString text = new StyledString();
			
			StyledStrings.appendLine(text, StyledStrings.styledPair("Connection:", this.connection.getDisplayName()));
			
			if(settings.hasUser())
			{
				StyledStrings.appendLine(text, StyledStrings.styledPair("User:", settings.getUserName()));
			}
			
			StringBuilder serversString = new StringBuilder();
			// Each server goes on its own tab-indented line under the Server(s) label.
			this.connection.getServers().forEach(server ->
			{
				serversString.append("\n\t");
				serversString.append(server.toString());
			});
			StyledStrings.appendLine(text, StyledStrings.styledPair("Server(s):", serversString.toString()));

			// The read preference line appears only when one is found for these settings.
			Optional<ReadPreferenceMode> rpmOptional = MongoUtils.findClusterEndpoint(settings);
			rpmOptional.ifPresent(value -> 
			{
				StyledStrings.appendLine(text, StyledStrings.styledPair("Read preference mode:", value.toString()));
			});
			
			// Server version and SSH tunnel lines need a live connection; the tunnel line reads
			// user@host:port.
			if(this.connection.isConnected())
			{
				StyledStrings.appendLine(text, StyledStrings.styledPair("Server version:", String.valueOf(getConnection().getServerVersion())));
				
				if(settings.isSshTunnelEnabled())
				{
					StyledStrings.appendLine(text, StyledStrings.styledPair("SSH tunnel:", settings.getSshUser() + "@" + settings.getSshHost() + ":" + settings.getSshPort()));
				}
			}
			
			consumer.accept(text);
		}
		, "ConnectionNode#fetchAsyncToolTipText");
		task.start();
	}
	
	
	@Override
	public boolean equals(Object inObj) 
	{
		if(this == inObj) return true;
		if(!(inObj instanceof ConnectionTreeNode)) return false;
		ConnectionTreeNode that = (ConnectionTreeNode)inObj;
		// Equality rests only on the settings, matching hashCode below; children and the roles
		// folder play no part.
		return Objects.equals(this.connection.getSettings(), that.connection.getSettings());
	}


	@Override 
	public int hashCode() 
	{
		return Objects.hash(this.connection.getSettings());
	}
	
	
	public PropertyMap toPropertyMap()
	{
		PropertyMap map = new PropertyMap();
		map.put("connectionId", this.connection.getId().toString());
		// A member connection stores its parent id and the host and port of its server entry;
		// other connections store empty strings and port 0.
		if(this.connection.isMemberConnection())
		{
			if(this.connection.getSettings().getParentConnectionId() != null) 
			{
				map.put("parentConnectionID", this.connection.getSettings().getParentConnectionId().toString());
			}
			else 
			{
				map.put("parentConnection", "");
			}
			// Requires at least one server entry, since an empty list throws here; only the first
			// entry is stored.
			ServerEntry serv = (ServerEntry)this.connection.getServerEntries().get(0);
			map.put("host", serv.getHost());
			map.put("port", serv.getPort());
		}
		else 
		{
			map.put("parentConnectionID", "");
			map.put("host", "");
			map.put("port", 0);
		}
		return map;
	}
	

	@Override
	public CompositeBase getState()
	{
		// Builds a fresh property map on each call.
		return this.toPropertyMap();
	}
}
