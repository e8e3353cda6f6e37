package app.utils.connman;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

/**
 * The definition of a view: its name, the collection (or view) it reads from and its pipeline. It
 * gives the command that creates such a view, and keeps itself as a document (for saved tabs).
 */
public class ServerCommandFactory {

	public final String name;
	public final String viewOn;
	public final List<Document> pipeline;

	public ServerCommandFactory(String name, String viewOn, List<Document> pipeline) {
		this.name = name;
		this.viewOn = viewOn;
		// The list is copied, so later changes to the caller's list leave the definition as it is.
		// A null pipeline becomes an empty one.
		this.pipeline = pipeline == null ? new ArrayList<>() : new ArrayList<>(pipeline);
	}

	/**
	 * The create command of the view: {create: name, viewOn, pipeline}; appending "create" again
	 * gives the same command under another name.
	 */
	public Document baseCommand() {
		// The pipeline is a fresh list on every call, so changing the returned command never
		// changes this definition.
		return new Document("create", name).append("viewOn", viewOn).append("pipeline", new ArrayList<>(pipeline));
	}

	/** The definition as a document, read back by {@link #fromDocument(Document)}. */
	public Document toDocument() {
		return new Document("name", name).append("viewOn", viewOn).append("pipeline", new ArrayList<>(pipeline));
	}

	/**
	 * A definition from {@link #toDocument()}, or from a view's entry of listCollections (name,
	 * options.viewOn, options.pipeline).
	 */
	@SuppressWarnings("unchecked")
	public static ServerCommandFactory fromDocument(Document document) {
		// A document with its own viewOn is a saved definition. Otherwise viewOn and pipeline come
		// from options. A missing options gives a null viewOn and, through the constructor, an
		// empty pipeline.
		Document source = document.containsKey("viewOn") ? document : document.get("options", new Document());
		return new ServerCommandFactory(document.getString("name"), source.getString("viewOn"),
				(List<Document>) source.get("pipeline", List.class));
	}
}
