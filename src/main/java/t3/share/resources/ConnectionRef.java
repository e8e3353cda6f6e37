package t3.share.resources;

import org.bson.types.ObjectId;

import app.share.QuickShareRecipient;
import t3.share.ResourceMetadata;

/**
 * A saved query (or a folder of saved queries) as a resource of the tree. Its content is the
 * saved query.
 */
public class ConnectionRef extends SharedResource {

	public ConnectionRef(ResourceMetadata metadata, Object content, ObjectId objectId) {
		// Always of kind BOOKMARK; createNode gives it an ItemNode instead of a ResourceNode.
		super(metadata, QuickShareRecipient.BOOKMARK, content, objectId);
	}
}
