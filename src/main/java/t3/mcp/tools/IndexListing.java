package t3.mcp.tools;

import java.util.List;

import org.bson.Document;

/**
 * The raw index documents of one collection.
 */
record IndexListing(List<Document> documents, String database, String collection) {
}
