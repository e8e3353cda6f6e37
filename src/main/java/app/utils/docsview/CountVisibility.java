/*
 * Two-state flag for showing a count, convertible to and from boolean.
 */
package app.utils.docsview;

public enum CountVisibility {

	SHOW_COUNT,
	HIDE_COUNT;

	
	public static CountVisibility of(boolean shows) {
		return shows ? SHOW_COUNT : HIDE_COUNT;
	}
	
	public boolean showsCount() {
		return this == SHOW_COUNT;
	}
}
