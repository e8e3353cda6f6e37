package t3.share.resources;

import org.bson.types.ObjectId;

import app.queries.tree.ItemNode;
import app.queries.tree.ResourceNode;
import app.queries.tree.TreeNode;
import app.share.QuickShareRecipient;
import t3.eldanex.gui.saved.QueryContext;
import t3.share.ResourceMetadata;
import t3.share.SharedItem;
import t3.utils.gui.icons.IconKey;

/**
 * A resource of the resource tree: a saved query or a folder of them, kept locally or in a shared
 * folder. Its content (the saved query) is loaded when needed.
 */
public class SharedResource implements SharedItem {

	private final ResourceMetadata metadata;
	private final QuickShareRecipient handle;
	/**
	 * The only mutable field, set once the content has been read.
	 */
	private Object content;
	/**
	 * Null for a resource that is not on the share server; its content then cannot be fetched.
	 */
	private final ObjectId objectId;

	public SharedResource(ResourceMetadata metadata, QuickShareRecipient handle, Object content, ObjectId objectId) {
		this.metadata = metadata;
		this.handle = handle;
		this.content = content;
		this.objectId = objectId;
	}

	public ResourceMetadata getMetadata() {
		return metadata;
	}

	/** The same metadata, as the owner information of the resource. */
	public ResourceMetadata getInfo() {
		return metadata;
	}

	public ResourceMetadata getRecord() {
		return metadata;
	}

	@Override
	public String getName() {
		return metadata.getName();
	}

	@Override
	public String getReadOnlyBy() {
		return metadata.getReadOnlyBy();
	}

	/** The kind of resource. */
	public QuickShareRecipient getHandle() {
		return handle;
	}

	/** The content once loaded (a saved query), or null. */
	public Object getContent() {
		return content;
	}

	public void setContent(Object content) {
		this.content = content;
	}

	/** The id of the resource on the share server; null for a local one. */
	public ObjectId getObjectId() {
		return objectId;
	}

	public IconKey getIcon() {
		if (metadata.isFolder()) {
			return IconKey.LocalFolder;
		}
		// A loaded saved query picks its own icon. Before loading, the kind decides, so the icon
		// can change once the content arrives.
		if (content instanceof QueryContext query) {
			return query.getIcon();
		}
		return handle == QuickShareRecipient.TASK ? IconKey.Tasks : IconKey.QueryBookmark;
	}

	/** The tree node of the resource; a folder's children are attached later. */
	public ResourceNode createNode(TreeNode parent) {
		// A ConnectionRef becomes a leaf ItemNode. Every other resource, folder or not, gets a
		// ResourceNode with no children yet.
		if (this instanceof ConnectionRef reference) {
			return new ItemNode(reference, parent);
		}
		return new ResourceNode(this, null, parent);
	}
}
