package t3.utils.connlist;

/**
 * A text-only leaf of the tree, such as "Connecting…" below a connection that is opening.
 */
public class TextItem extends ColorableItem {

	private final String text;

	public TextItem(String text) {
		this.text = text;
	}

	@Override
	public String getName() {
		// The text is shown as it is, as the item's name.
		return text;
	}
}
