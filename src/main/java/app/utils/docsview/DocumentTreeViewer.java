/*
 * Tree viewer for document nodes that, on each expand or collapse, first tells a CommandHandler
 * and a DragHost about the node, then lets JFace do its normal handling. Attribute, message and
 * element nodes are dispatched in separate branches so the handler receives the typed node, and
 * item data of any other type goes straight to the superclass. On Windows, when the host enables
 * its workaround and supplies a reflected setInputState method, the viewer then reads an input
 * state and, if a flag bit is set, applies the same action to the whole subtree.
 */
package app.utils.docsview;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.pmw.tinylog.Logger;

import app.utils.PlatformUtils;
import t3.utils.document.DocumentAttribute;
import t3.utils.document.DocumentElement;
import t3.utils.document.DocumentNode;
import t3.utils.document.MessageNode;

class DocumentTreeViewer extends TreeViewer {
    /**
     * The handler gets typed expand and collapse notifications, while the host records each node's
     * expanded state and supplies the Windows reflection handles.
     */
    final CommandHandler listener;
    final DragHost host;

    DocumentTreeViewer(DragHost e, Tree tree,CommandHandler lsr) {
        super(tree);
        host = e;
        listener = lsr;
    }

    @Override
    protected void handleTreeExpand(TreeEvent event) {
        // event.item may be any widget; only a TreeItem's data is inspected, and everything else
        // is passed straight to the superclass.
        if(event.item instanceof TreeItem){
            TreeItem item = (TreeItem) event.item;
            if(item.getData() instanceof DocumentAttribute){
                listener.onNodeExpanded(((DocumentAttribute)item.getData()),this);
                host.nodeExpanded(((DocumentNode)item.getData()));
            } else if(item.getData() instanceof MessageNode) {
                listener.onNodeExpanded(((MessageNode)item.getData()),this);
                host.nodeExpanded(((DocumentNode)item.getData()));
            } else if(item.getData() instanceof DocumentElement) {
                listener.onNodeExpanded(((DocumentElement)item.getData()),this);
                host.nodeExpanded(((DocumentNode)item.getData()));
            }
        }
        // This runs after the notifications, so the host already counts the node as expanded when
        // JFace creates the item's children and fires its tree listeners.
        super.handleTreeExpand(event);
        // Windows only: read the current input state; with bit 0x10000 set the whole subtree is expanded
        if(PlatformUtils.isWindows()
        && (host.inputStateWorkaround)
        && (null!=host.setInputStateMethod)){
            try {
                // The reflected call fills this fresh Event, and only its stateMask is read
                // afterwards.
                Event handlerArg = new Event();
                host.setInputStateMethod.invoke(host.inputStateWidget,
                        handlerArg,
                        -1);
                // When the bit is set, the whole subtree is expanded through the host's viewer,
                // but only the clicked node is recorded as expanded in the host.
                if((handlerArg.stateMask & 0x10000)!=0){
                    host.treeViewer.expandToLevel(event.item.getData(), AbstractTreeViewer.ALL_LEVELS);
                    host.nodeExpanded(((DocumentNode) event.item.getData()));
                }
            }catch (IllegalArgumentException|
                    IllegalAccessException|
                    InvocationTargetException e){
                // Reflection failures are logged and swallowed, so the single-level expand that
                // super already did still stands.
                Logger.error(e, "Failed to call setInputState on a Widget " +
                        "to expand all tree items");
            }
        }
    }
    @Override
    protected void handleTreeCollapse(TreeEvent event) {
        if(event.item instanceof TreeItem){
            TreeItem item = (TreeItem) event.item;
            if(item.getData() instanceof DocumentAttribute){
                listener.onNodeCollapsed(((DocumentAttribute)item.getData()),this);
                // A node without a parent keeps its stored expanded state when it is collapsed;
                // only nested nodes are marked as collapsed.
                if(((DocumentAttribute) item.getData()).getParent()!=null) {
                    host.setNodeExpanded((DocumentNode) item.getData(), false);
                }
            } else if(item.getData() instanceof MessageNode) {
                listener.onNodeCollapsed(((MessageNode)item.getData()),this);
                if(((MessageNode) item.getData()).getParent()!=null) {
                    host.setNodeExpanded(((DocumentNode) item.getData()), false);
                }
            } else if(item.getData() instanceof DocumentElement) {
                listener.onNodeCollapsed(((DocumentElement)item.getData()),this);
                if(((DocumentElement) item.getData()).getParent()!=null) {
                    host.setNodeExpanded(((DocumentNode) item.getData()), false);
                }
            }
        }
        // Collapse follows the same order as expand: notifications first, then JFace, then the
        // optional Windows subtree step.
        super.handleTreeCollapse(event);
        // Windows only: read the current input state; with bit 0x10000 set the whole subtree is collapsed
        if(PlatformUtils.isWindows()
                && (host.inputStateWorkaround)
                && (null!=host.setInputStateMethod)){
            try {
                Event handlerArg = new Event();
                host.setInputStateMethod.invoke(host.inputStateWidget,
                        handlerArg,
                        -1);
                if((handlerArg.stateMask & 0x10000)!=0){
                    // Every level below the item is collapsed, but only the item itself is marked
                    // in the host, and this branch does so even for parentless nodes.
                    host.treeViewer.collapseToLevel(event.item.getData() , AbstractTreeViewer.ALL_LEVELS);
                    host.setNodeExpanded(((DocumentNode) event.item.getData()), false);
                }
            }catch (IllegalArgumentException|
                    IllegalAccessException|
                    InvocationTargetException e){
                Logger.error(e, "Failed to call setInputState on a Widget " +
                        "to expand all tree items");
            }
        }
    }

}
