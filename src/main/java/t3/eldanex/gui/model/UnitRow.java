package t3.eldanex.gui.model;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.custom.CTabItem;

public class UnitRow implements JobItem {
    private int aoC;
    private ScriptJobUnit ali;
    private CTabItem aoD;

    public UnitRow(int index, ScriptJobUnit unit) {
        this.aoC = index;
        this.ali = unit;
    }

    @Override
    public String getDescription() {
        return ali.getSourceDisplay().describe();
    }

    @Override
    public StyledString getStyledText() {
        return ali.getSource().getStyledLabel();
    }

    /**
     * An invalid target shows its recorded invalid path, "" if none was recorded.
     */
    @Override
    public String getTargetText() {
        return ali.getTarget() == null ? "" :
                ali.getTarget().isValid() ? ali.getTarget().describe() :
                        ali.getTarget().getInvalidPath();
    }

    @Override
    public String getTooltip() {
        return ali.getSourceDisplay().describe();
    }

    public int getIndex() {
        return aoC;
    }

    public CTabItem getTabItem() {
        return aoD;
    }

    public void setIndex(int index) {
        this.aoC = index;
    }

    public void setTabItem(CTabItem tabItem) {
        this.aoD = tabItem;
    }

    public ScriptJobUnit getUnit() {
        return ali;
    }
}
