package t3.share.store;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bson.Document;

import t3.eldanex.gui.saved.BookmarkStore;
import t3.share.resources.SharedResource;
import t3.sharing.client.ShareClient;

/**
 * The resources of shared folders known in this session, by id, and their content once read from
 * the share server.
 */
public enum ResourceStore {
	INSTANCE;

	/**
	 * A concurrent map, so lookups and puts need no outside locking.
	 */
	private final Map<String, SharedResource> resources = new ConcurrentHashMap<>();

	/** The resource with that id; null when it is not known (any more). */
	public SharedResource getResource(String id) {
		// A null id gives null, because ConcurrentHashMap rejects null keys.
		return id == null ? null : resources.get(id);
	}

	/** The resource whose content (a saved query read from the share server) this is; null for none. */
	public SharedResource findByContent(Object content) {
		// Matches by identity, not equals, so only the very object stored as content is found.
		// Scans every resource.
		return resources.values().stream().filter(resource -> resource.getContent() == content).findFirst().orElse(null);
	}

	public void putResource(SharedResource resource) {
		// A resource with the same id replaces the earlier one. A null id throws.
		resources.put(resource.getMetadata().getId(), resource);
	}

	/**
	 * Reads the content of the resource from the share server unless it is there already; the
	 * resource, or null when its content could not be read.
	 */
	@SuppressWarnings("unchecked")
	public SharedResource ensureResourceContentIsCached(SharedResource resource) {
		if (resource.getContent() != null) {
			return resource;
		}
		// Without an id on the share server there is nothing to fetch.
		if (resource.getObjectId() == null) {
			return null;
		}
		Document answer = ShareClient.get("/resources/" + resource.getObjectId().toHexString());
		if (answer == null) {
			return null;
		}
		// When the answer has no content field, null is stored, so the next call fetches again.
		Object content = answer.get("content");
		// A saved query comes in its stored form.
		resource.setContent(content instanceof Document document
				? BookmarkStore.importItem((Map<String, Object>) (Map<?, ?>) document) : content);
		return resource;
	}
}
