/*
 * Wraps a collection name string; the factory returns null instead of a wrapper for a null, empty
 * or whitespace-only name.
 */
package t3.eldanex.gui.chatGPT.context;

import org.apache.commons.lang3.StringUtils;

record CollectionName(String value) {

	static CollectionName ofNonBlank(String name) {
		return StringUtils.isBlank(name) ? null : new CollectionName(name);
	}
}
