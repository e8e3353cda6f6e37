package app.lens;

import java.util.Set;

import org.bson.Document;

/**
 * A query text as the parser read it: the document, and the hashtags met in the text.
 */
record ParsedQuery(Document document, Set<String> parseInfo) {
}
