/*
 * Exports a fixed list of documents held in memory, labelled with the connection, database and
 * collection they came from. Both createSources and createDataSource feed that list to a
 * DocumentListTask without querying the server, so the export is one file. Restoring from a map
 * yields an empty list marked stale. getCollectionName falls back to "selected_documents" when no
 * collection name is set.
 */
package t3.utils.export.source;

import com.google.common.base.Strings;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.math3.util.Pair;
import org.eclipse.jface.viewers.StyledString;

import t3.eldanex.gui.model2.QueryOptions;
import app.utils.FileNameSanitizer;
import app.utils.Feature;
import app.utils.connman.MongoServerConnection;
import app.utils.connman.ConnectionSettings;
import t3.utils.data.scan.tasks.DocumentListTask;
import t3.utils.transfer.task.source.RowSource;

public class SelectedDocumentsSource extends ExportSource
{
	/**
	 * Stored as the caller's list itself, so later changes to that list show in counts and
	 * exports.
	 */
	private List documents;


	public SelectedDocumentsSource(List documents, UUID connectionId, String databaseName, String collectionName)
	{
		super(connectionId, databaseName, collectionName);
		this.documents = documents;
	}


	@Override
	public Map toMap()
	{
		Map map = super.toMap();

		// Only the type is added here; fromMap never reads documents back.
		map.put("type", NodeType.DOCUMENTS.name());

		return map;
	}

	public static SelectedDocumentsSource fromMap(Map map)
	{
		String connectionIdStr = (String) map.get("connectionId");
		String databaseName = (String) map.get("databaseName");
		String collectionName = (String) map.get("collectionName");

		List documents = new ArrayList();

		SelectedDocumentsSource source = new SelectedDocumentsSource(documents,
				(connectionIdStr != null ? UUID.fromString(connectionIdStr) : null),
				databaseName, collectionName);

		source.stale = true;

		return source;
	}


	public List getDocuments()
	{
		return documents;
	}

	@Override
	public String getSummary()
	{
		// E.g. 1 gives "1 document", while 0 and 2 give "0 documents" and "2 documents".
		return documents.size() + (documents.size() == 1 ? " document" : " documents");
	}

	@Override
	public String getDisplayPath()
	{
		String displayPath = super.getDisplayPath();
		// With no parent path the result is just the count, e.g. "3 documents".
		return (Strings.isNullOrEmpty(displayPath) ? "" : displayPath + " > ") + getSummary();
	}

	@Override
	public StyledString getStyledPath()
	{
		StyledString styledPath = super.getStyledPath();
		return (Strings.isNullOrEmpty(styledPath.getString()) ? new StyledString("") : styledPath.append(" > ")).append(getSummary());
	}


	@Override
	public String getTypeLabel()
	{
		return "Selected documents";
	}

	@Override
	public String getDescription()
	{
		return "Static group of documents";
	}

	@Override
	public Path getExportPath(String nameReplacement)
	{
		ConnectionSettings conn = getConnection();
		String database = getDatabaseName();
		String collection = getCollectionName();

		// getCollectionName never returns null or empty here, so only a missing connection or
		// database gives the bare "selected_documents" path.
		if (conn != null && database != null && collection != null)
		{
			String sanitizedConnectionName = sanitizeFileName(getConnection().getName(), nameReplacement);
			String sanitizedCollectionName = sanitizeFileName(collection, nameReplacement);

			return Paths.get(
					FileNameSanitizer.sanitizePath(sanitizedConnectionName, nameReplacement),
					FileNameSanitizer.sanitizePath(getDatabaseName(), nameReplacement),
					FileNameSanitizer.sanitizePath(sanitizedCollectionName, nameReplacement),
					"selected_documents"
			);
		}
		else
		{
			return Paths.get("selected_documents");
		}
	}

	@Override
	public boolean producesSingleFile()
	{
		return true;
	}

	@Override
	public List createSources(ExportOptions options)
	{
		// One pair with an empty relative path, as producesSingleFile promises.
		return Collections.singletonList(new Pair("", new DocumentListTask(documents)));
	}

	@Override
	public RowSource createDataSource(final MongoServerConnection connection, QueryOptions queryOptions)
	{
		// Connection and query options are ignored; the rows are the held list.
		return new DocumentListTask(documents);
	}

	@Override
	public String getFileBaseName()
	{
		return "selected_documents";
	}

	@Override
	public boolean isQueryable()
	{
		return false;
	}

	@Override
	public boolean isExpandable()
	{
		return false;
	}

	@Override
	public String getCountLabel()
	{
		return documents.size() + (documents.size() == 1 ? " document" : " documents");
	}

	@Override
	public String getCollectionName()
	{
		String collectionName = super.getCollectionName();
		// An unset or empty collection name becomes "selected_documents", which then also names
		// the collection segment of the export path.
		return Strings.isNullOrEmpty(collectionName) ? "selected_documents" : collectionName;
	}

	@Override
	public NodeType getNodeType()
	{
		return NodeType.DOCUMENTS;
	}

	@Override
	public Feature getAppFeature()
	{
		return Feature.EXPORT_SELECTED_DOCUMENTS;
	}
}
