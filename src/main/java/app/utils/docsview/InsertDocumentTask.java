/*
 * Inserts one BSON document into the named database and collection, using the collection the
 * controller resolves for that connection. As a ReadOnlyTask it carries the check that throws
 * while the view is read-only.
 */
package app.utils.docsview;

import org.bson.Document;

import app.utils.connman.MongoServerConnection;

class InsertDocumentTask extends ReadOnlyTask {
	InsertDocumentTask(DocsController view, MongoServerConnection connection, String databaseName, String collectionName, Document document) {
		super(view);
		this.view = view;
		this.connection = connection;
		this.databaseName = databaseName;
		this.collectionName = collectionName;
		this.document = document;
	}

	final DocsController view;
	final MongoServerConnection connection;
	final String databaseName;
	final String collectionName;
	final Document document;


	@Override public void execute() {
		view.collectionOf(connection, databaseName, collectionName)
		        .insertOne(document);
	}
}
