/*
 * Contract for a table row: a description, target text, tooltip and styled label.
 */
package t3.eldanex.gui.model;

import org.eclipse.jface.viewers.StyledString;

public interface JobItem {

    String getDescription();
    String getTargetText();
    String getTooltip();
    StyledString getStyledText();
}
