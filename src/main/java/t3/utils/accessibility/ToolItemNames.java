/*
 * Collects names for toolbar items in a map that is passed by reference to
 * AccessibilityUtil.addToolItemNames, so names set either before or after attaching apply to later
 * queries.
 */
package t3.utils.accessibility;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class ToolItemNames {
    final Map names = new HashMap<>();
    
    public ToolItemNames() {
        
    }
    
    public ToolItemNames(ToolBar toolBar) {
        attachTo(toolBar);
    }
    
    public void attachTo(ToolBar toolBar) {
        AccessibilityUtil.addToolItemNames(toolBar, names);
    }
    
    public void setItemName(ToolItem item, String name) { 
        if (item != null) names.put(item, name);
    }
    
    /**
     * The parameter hides the field; each entry is copied into the field through setItemName, so
     * entries with null keys are skipped.
     */
    public void setItemNames(Map names) {
        names.forEach((BiConsumer<ToolItem, String>) this::setItemName);
    }
}
