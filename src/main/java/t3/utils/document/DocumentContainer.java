package t3.utils.document;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import app.utils.connman.MongoServerConnection;

/**
 * The page of results a document view shows: the documents of one collection (or other rows,
 * such as a RootNode or a read-only notice, in the first place), with the database and collection
 * they come from.
 */
public class DocumentContainer {

	private final String database;
	private final String collection;
	/**
	 * All four list getters return this same live list, so a change made through any one of them
	 * shows in the others.
	 */
	private List items = new ArrayList();
	private boolean visible = true;

	private DocumentContainer(String database, String collection) {
		this.database = database;
		this.collection = collection;
	}

	/**
	 * An empty container for results read through the connection from database and collection;
	 * either name may be null for results of no collection.
	 */
	public static DocumentContainer create(MongoServerConnection connection, String database, String collection) {
		return new DocumentContainer(database, collection);
	}

	/**
	 * Whether the container is shown as a row of its own above its documents.
	 */
	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void setDocuments(List documents) {
		// Copied, so later changes to the caller's list do not reach the container.
		this.items = new ArrayList(documents);
	}

	public List getDocuments() {
		return items;
	}

	public List getAttributes() {
		return items;
	}

	public List getFields() {
		return items;
	}

	public List getNodes() {
		return items;
	}

	public Object getNode(int index) {
		// An index past the end gives null, but a negative index still throws
		// IndexOutOfBoundsException.
		return index < items.size() ? items.get(index) : null;
	}

	public Object getItem(int index) {
		return getNode(index);
	}

	public DocumentAttribute getAt(int index) {
		// Throws ClassCastException when the item at the index is not a DocumentAttribute. An
		// index past the end gives null.
		return (DocumentAttribute) getNode(index);
	}

	/** Adds a document after the others, as a view shows one the user inserted. */
	public void addDocument(Object document) {
		items.add(document);
	}

	public int size() {
		return items.size();
	}

	public boolean isEmpty() {
		return items.isEmpty();
	}

	public int indexOf(Object document) {
		return items.indexOf(document);
	}

	public void replaceAt(int index, Object document) {
		// Unlike getNode, an index out of range throws here.
		items.set(index, document);
	}

	public boolean removeAttribute(Object document) {
		return items.remove(document);
	}

	public Optional<String> getDatabaseName() {
		return Optional.ofNullable(database);
	}

	/**
	 * "database:collection", the key under which views of these results keep their state; empty
	 * for results of no collection.
	 */
	public Optional<String> getName() {
		return database == null || collection == null ? Optional.empty() : Optional.of(database + ":" + collection);
	}
}
