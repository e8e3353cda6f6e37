/*
 * A mutable holder for one ViewLevelPath, empty or preset.
 */
package app.utils.docsview;

class PathHolder
{
	public ViewLevelPath value;

	public PathHolder() {}
	public PathHolder(ViewLevelPath newValue) {value = newValue;}
}
