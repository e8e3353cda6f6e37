/*
 * Represents a folder of saved items: BookmarkStore stores it under the type key "folder" and
 * rebuilds it from that key, and isFolder() returns true.
 */
package t3.eldanex.gui.saved;

import java.time.Instant;

import t3.utils.gui.icons.IconKey;

/** A folder of saved queries. */
public class BookmarkFolder extends QueryContext {

	static final String TYPE = "folder";

	public BookmarkFolder(String name, Instant created) {
		super(name, "");
		setCreated(created);
	}

	@Override
	public String getTypeName() {
		return "folder";
	}

	@Override
	public IconKey getIcon() {
		return IconKey.NewBookmarkFolder;
	}

	@Override
	protected String getStoredType() {
		return TYPE;
	}

	@Override
	public boolean isFolder() {
		return true;
	}
}
