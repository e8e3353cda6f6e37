/*
 * Supplies an SWT Color on request; a lambda can implement it.
 */
package t3.utils.document;

import org.eclipse.swt.graphics.Color;

@FunctionalInterface
public interface ColorProperty {
	public Color getColor();
}
