/*
 * Callback interface notified with the tree node whose data has changed.
 */
package t3.utils.export.wizard;

@FunctionalInterface
public interface NodeDataChangeListener {

    public void nodeDataChanged(ExportTreeNode node);

}
