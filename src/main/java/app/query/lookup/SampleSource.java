/*
 * Opens a new cursor over the documents to sample; the caller closes it.
 */
package app.query.lookup;

import com.mongodb.client.MongoCursor;

@FunctionalInterface
public interface SampleSource {
    MongoCursor openCursor();
}
