/*
 * A single refresh() operation whose meaning each implementer defines.
 */
package t3.tasks.ui;

public interface Refreshable {
	public void refresh();
}
