/*
 * Presents a ScriptJobUnit as a table row with a settable position index and an optional tab item.
 * The description and tooltip both come from the unit's SourceDisplay, and the styled text from
 * the source's own label.
 */
package t3.eldanex.gui.model;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.custom.CTabItem;

public class UnitRow implements JobItem {
    /**
     * Set by the caller and kept separate from the unit's unitNumber.
     */
    private int index;
    private ScriptJobUnit unit;
    private CTabItem tabItem;

    public UnitRow(int index, ScriptJobUnit unit) {
        this.index = index;
        this.unit = unit;
    }

    @Override
    public String getDescription() {
        return unit.getSourceDisplay().describe();
    }

    @Override
    public StyledString getStyledText() {
        return unit.getSource().getStyledLabel();
    }

    @Override
    public String getTargetText() {
        // With no target the text is empty; a valid target shows its description, and an invalid
        // one shows its recorded invalid path.
        return unit.getTarget() == null ? "" :
                unit.getTarget().isValid() ? unit.getTarget().describe() :
                        unit.getTarget().getInvalidPath();
    }

    @Override
    public String getTooltip() {
        return unit.getSourceDisplay().describe();
    }

    public int getIndex() {
        return index;
    }

    public CTabItem getTabItem() {
        return tabItem;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setTabItem(CTabItem tabItem) {
        this.tabItem = tabItem;
    }

    public ScriptJobUnit getUnit() {
        return unit;
    }
}
