package t3.eldanex.gui.resources;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.bson.types.ObjectId;

import t3.share.ResourceMetadata;
import t3.share.resources.ConnectionRef;
import t3.share.resources.SharedResource;
import t3.share.store.ResourceStore;
import t3.sharing.client.ShareClient;
import t3.sharing.folders.SharedFolder;
import t3.sharing.folders.SharedFoldersService;

/**
 * The saved queries kept in the user's shared folders, as the share server lists them (their
 * content is read when one is opened).
 */
public final class ResourceRepositories {

	private ResourceRepositories() {
	}

	/** The resources of all shared folders; those of a folder the server does not answer for are left out. */
	public static List<SharedResource> getAllResources() {
		List<SharedResource> resources = new ArrayList<>();
		for (SharedFolder folder : SharedFoldersService.INSTANCE.getSharedFolders()) {
			// A null answer from the share server drops only this folder; the other folders are
			// still listed.
			Document answer = ShareClient.get("/folders/" + folder.getId().toHexString() + "/resources");
			if (answer == null) {
				continue;
			}
			// A reply without a "resources" list counts as empty.
			for (Document doc : answer.getList("resources", Document.class, List.of())) {
				String id = doc.getString("id");
				// An id already in the store reuses that object, so repeated calls return the same
				// instance for it. Only unknown ids are built and stored.
				SharedResource known = ResourceStore.INSTANCE.getResource(id);
				if (known == null) {
					ResourceMetadata metadata = new ResourceMetadata(id, doc.getString("parentId"), doc.getString("name"),
							doc.getString("ownerId"), doc.getBoolean("folder", false));
					metadata.setReadOnlyBy(doc.getString("readOnlyBy"));
					// The id must be an ObjectId hex string, or this constructor throws and the
					// whole listing fails.
					known = new ConnectionRef(metadata, null, new ObjectId(id));
					ResourceStore.INSTANCE.putResource(known);
				}
				resources.add(known);
			}
		}
		return resources;
	}
}
