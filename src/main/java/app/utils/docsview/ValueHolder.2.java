package app.utils.docsview;

/**
 * Mutable holder for a ViewLevelPath that can be passed around and reassigned.
 */
class ValueHolder
{
	public ViewLevelPath value;

	public ValueHolder() {}
	public ValueHolder(ViewLevelPath newValue) {value = newValue;}
}
