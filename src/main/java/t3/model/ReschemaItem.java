package t3.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import t3.tasks.ui.TaskType;

/**
 * A saved reschema task: its units, each as the map of its state (the unit's plan, number, and
 * whether it is open and selected).
 */
public class ReschemaItem extends DataItem {

    private List<Map> units = new ArrayList<>();

    @Override
    public TaskType getType() {
        return TaskType.RESCHEMA;
    }

    public List<Map> getUnits() {
        // Created on first use, so a null list never reaches the caller.
        if (units == null) {
            units = new ArrayList<>();
        }
        return units;
    }

    public void setUnits(List<Map> units) {
        // Copies the list, so the caller's later changes do not reach the item; a null list fails
        // here.
        this.units = new ArrayList<>(units);
    }
}
