/*
 * Collects menu entries into a list of groups: the constructor registers an empty first group, and
 * each add call appends a MenuItemEntry or ConsumerMenuListener to the current group. The shorter
 * adders forward to addAction, defaulting enabled to true and keymask to 0 where not given.
 */
package app.eldanex.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class ActionGroupBuilder {

    final List groups = new ArrayList();
    private List currentGroup = new ArrayList();
    
    public ActionGroupBuilder() {
        groups.add(currentGroup);
    }
    
    public void addAction(String text, boolean enabled, int keymask, Runnable r) {
        currentGroup.add(new MenuItemEntry(text, enabled, keymask, r));
    }

    public void addSimpleAction(String desc, Runnable r) {
        addAction(desc, true, 0, r);
    }

    public void addActionWithFlag(String desc, boolean flag, Runnable r) {
        addAction(desc, flag, 0, r);
    }

    public void addActionWithIndex(String text, int keymask, Runnable r) {
        addAction(text, true, keymask, r);
    }

    public void addConsumer(Consumer c) {
        currentGroup.add(new ConsumerMenuListener(c));
    }

    /**
     * The new group is appended at once, so a reset with nothing added after it leaves an empty
     * group in groups.
     */
    public void reset() {
        currentGroup = new ArrayList();
        groups.add(currentGroup);
    }

}
