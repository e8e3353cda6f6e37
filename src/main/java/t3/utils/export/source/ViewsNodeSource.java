/*
 * Stands for the views node under one database and exports every view it lists there. It is
 * labelled with the parent's summary or styled path plus " > Views".
 */
package t3.utils.export.source;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.eclipse.jface.viewers.StyledString;

import app.utils.connman.MongoServerConnection;
import app.utils.connman.mongodb.CollectionType;
import app.utils.connman.mongodb.MongoClientBuilder;

public class ViewsNodeSource extends DatabaseExportSource
{
	public ViewsNodeSource(UUID connectionId, String databaseName)
	{
		super(connectionId, databaseName);
	}

	@Override
	public String getDisplayPath()
	{
		return getSummary() + " > Views";
	}

	@Override
	public StyledString getStyledPath()
	{
		return super.getStyledPath().append(" > Views");
	}


	@Override
	public String getTypeLabel()
	{
		return "Views";
	}

	@Override
	public String getDescription()
	{
		return "All views from the specified database";
	}

	@Override
	public boolean producesSingleFile()
	{
		// The export is not one file since the node can hold several views.
		return false;
	}


	@Override
	protected List listCollections(MongoServerConnection connection)
	{
		return MongoClientBuilder.getInstance()
				.listCollectionInfos(connection, getDatabaseName()).stream()
				.filter(c -> c.type == CollectionType.VIEW)
				.collect(Collectors.toList());
	}



	@Override
	public Map toMap()
	{
		Map map = super.toMap();

		map.put("type", NodeType.VIEWS_NODE.name());

		return map;
	}

	public static ViewsNodeSource fromMap(UUID connectionId, Map map)
	{
		String databaseName = (String) map.get("databaseName");

		// Only databaseName is read from the map; the connection id is passed in.
		return new ViewsNodeSource(connectionId, databaseName);
	}

	@Override
	public String getCountLabel()
	{
		return "Views";
	}

	@Override
	public NodeType getNodeType()
	{
		return NodeType.VIEWS_NODE;
	}

}
