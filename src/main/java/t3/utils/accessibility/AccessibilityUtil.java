/*
 * Attaches SWT accessibility listeners that give controls, tab items, toolbar items and
 * connection-tree items fixed names, help text, values or roles for automation clients. Every
 * attach method goes through accessibleOf, so nothing is attached while the
 * AUTOMATION_ACCESSIBILITY flag is off, or when the control is null or has no Accessible. The
 * listeners are this package's adapter classes: they keep the control and the name and answer
 * queries later, when a client asks. For the connection tree, a queried child ID is matched to a
 * TreeItem by indexing native handles read through reflection, and the class of the item's data
 * selects a prefix from a fixed map.
 */
package t3.utils.accessibility;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.accessibility.Accessible;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.jetbrains.annotations.NotNull;
import org.pmw.tinylog.Logger;

import app.utils.FeatureFlag;
import t3.utils.swt.BaseTabFolder;
import t3.utils.swt.SwtUtils;
import t3.utils.connlist.CollectionDetailNode;
import t3.utils.connlist.CollectionNode;
import t3.utils.connlist.ColorableItem;
import t3.utils.connlist.UserNode;
import t3.utils.connlist.ConnectionTreeNode;
import t3.utils.connlist.TextItem;
import t3.utils.connlist.DatabaseNode;
import t3.utils.connlist.ProcedureNode;
import t3.utils.connlist.IndexGroupNode;
import t3.utils.connlist.IndexNode;
import t3.utils.connlist.InfoLabelItem;
import t3.utils.connlist.LazyLoader;
import t3.utils.connlist.NodeLabelItem;
import t3.utils.connlist.ObjectFolderNode;
import t3.utils.connlist.ObjectNode;
import t3.utils.connlist.ProcedureNode;
import t3.utils.connlist.RevealTarget;
import t3.utils.connlist.StarredItemsNode;
import t3.utils.connlist.ViewNode;
import t3.utils.tree.TreeContainer;
import t3.utils.connlist.folders.BucketsNode;
import t3.utils.connlist.folders.UsersNode;
import t3.utils.connlist.folders.ContainerNode;
import t3.utils.connlist.folders.FunctionsNode;
import t3.utils.connlist.folders.RolesNode;
import t3.utils.connlist.folders.SystemCollectionsNode;
import t3.utils.connlist.folders.TablesNode;
import t3.utils.connlist.folders.ViewsNode;

public class AccessibilityUtil {
    /**
     * Gate for every attach method: returns empty when the flag is off, when the control is null,
     * or when the control has no Accessible (that case is logged).
     */
    private static Optional<Accessible> accessibleOf(Control control) {
        if (!FeatureFlag.AUTOMATION_ACCESSIBILITY.isEnabled()) return Optional.empty();

        if (control == null) return Optional.empty();
        
        Accessible a = control.getAccessible();
        if (a == null) Logger.warn("AccessibilityUtil: control.getAccessible() returned null " + control);
        
        return Optional.ofNullable(a);
    }

    /**
     * Help is the control's tooltip text, read when a client asks rather than when the listener is
     * attached.
     */
    public static void addNameAndHelp(Control control, String name) {
        if (FeatureFlag.AUTOMATION_ACCESSIBILITY.isEnabled())
            Logger.warn("AccessibilityUtil: addAccessibilityNameAndHelp() called with control " + control + " and name " + name);

        accessibleOf(control).ifPresent(a -> a.addAccessibleListener(new ControlNameHelpAdapter(control, name)));
    }
    
    /**
     * The name is fixed, while the value is the label text read on each query, so later setText
     * calls are reflected.
     */
    public static void addNameAndValue(Label control, String name) {
        if (FeatureFlag.AUTOMATION_ACCESSIBILITY.isEnabled())
            Logger.warn("AccessibilityUtil: addAccessibilityNameAndValue() called with control " + control + " and name " + name);
        
        accessibleOf(control).ifPresent(a -> {
            a.addAccessibleListener(new LabelNameAdapter(control, name));
            a.addAccessibleControlListener(new LabelValueAdapter(control));
        });
    }

    /**
     * Keys are tab captions, so the names map must be keyed by tab text; an index with a null item
     * gives a null key, which is never looked up.
     */
    public static void addItemNames(BaseTabFolder tabs, Map names) {
        addChildNames(tabs, names, tabs::getItemCount, (Function<Integer, String>) i -> {
            CTabItem item = tabs.getItem(i);
            return (item != null) ? item.getText() : null;
        });          
    }

    /**
     * Keys are ToolItem instances; the map is read on each query, so entries added after this call
     * still apply.
     */
    public static void addToolItemNames(ToolBar tb, Map names) {
        addChildNames(tb, names, tb::getItemCount, (Function<Integer, ToolItem>) tb::getItem);          
    }

    /**
     * countSupplier must yield an Integer and keyFunction must accept the Integer child index,
     * since ChildNameAdapter casts and calls them that way.
     */
    private static void addChildNames(Control control, Map names, Supplier countSupplier, Function keyFunction) {
        if (FeatureFlag.AUTOMATION_ACCESSIBILITY.isEnabled())
            Logger.warn("AccessibilityUtil: addAccessibilityNameForChildren() called with control " + control);

        accessibleOf(control).ifPresent(a -> a.addAccessibleListener(new ChildNameAdapter(control, countSupplier, keyFunction, names)));
    }

    /**
     * Builds a fresh class-to-prefix map on each call and attaches an adapter that prefixes tree
     * item names using it.
     */
    public static void addOpenConnectionTreeSupport(Tree tree) {
        if (FeatureFlag.AUTOMATION_ACCESSIBILITY.isEnabled())
            Logger.warn("AccessibilityUtil: addAccessibilitySupportForOpenConnectionTree() called with control " + tree);

        Map typeNames = AccessibilityUtil.createOpenConnectionTypeNames();
        accessibleOf(tree).ifPresent(a -> a.addAccessibleListener(new TreeNameAdapter(tree, typeNames)));
    }

    /**
     * Rebuilds a handle index over the whole tree on every call and returns null when nothing
     * matches. The int ID is widened as unsigned, so -2 becomes 4294967294, which matches the
     * masked keys written by indexTreeItem.
     */
    static TreeItem findTreeItem(Tree tree, int nativeHandle) {
        Map itemsById = new HashMap<>();
        for (TreeItem ti : tree.getItems()) indexTreeItem(ti, itemsById);
        return (TreeItem)itemsById.get(Integer.toUnsignedLong(nativeHandle));
    }

    /**
     * Keeps only the low 32 bits, so 0x100000005 becomes 5 and the key matches an int childID
     * widened as unsigned.
     */
    private static long toUnsignedInt(long n) {
    	return n & 0xffffffffL;
    }
    
    /**
     * Walks depth-first; an item whose masked handle equals an earlier item's handle replaces that
     * earlier item in the map.
     */
    static void indexTreeItem(TreeItem treeItem, Map map) {
        if (treeItem == null) return;
        map.put(toUnsignedInt(getNativeHandle(treeItem)), treeItem);
        for (TreeItem ti : treeItem.getItems()) indexTreeItem(ti, map);
    }

    /**
     * Reads TreeItem's non-public handle field. A Long or Integer value is returned as is, while
     * null, any other type or any reflection failure gives 0.
     */
    static long getNativeHandle(TreeItem t) {
        try {
            Field handleField = TreeItem.class.getDeclaredField("handle");
            handleField.setAccessible(true);

            Object o = handleField.get(t);

            if (o == null) return 0;

            if (o instanceof Long) {
                return (Long)o;
            }

            if (o instanceof Integer) {
                return (Integer)o;
            }
            
            return 0L;
        } catch(Exception e) {
            Logger.warn(e.getMessage());        
            return 0L;
        }
    }
    
    /**
     * Lookups use the exact runtime class, so a subclass of a listed class gets no prefix. Putting
     * a key that is already present replaces its value but keeps the key's first position in the
     * map.
     */
    @NotNull
    static Map createOpenConnectionTypeNames() {
        Map map = new LinkedHashMap<>();

        map.put(ContainerNode.class, "CollectionLevelMeta");
        map.put(TablesNode.class, "CollectionsMeta");
        map.put(FunctionsNode.class, "FunctionsMeta");
        map.put(BucketsNode.class, "GridFSMeta");
        map.put(RolesNode.class, "RolesMeta");
        map.put(SystemCollectionsNode.class, "SystemCollectionsMeta");
        map.put(UsersNode.class, "UsersMeta");
        map.put(ViewsNode.class, "ViewsMeta");
        map.put(ConnectionTreeNode.class, "Connection");
        map.put(CollectionNode.class, "Collection");
        map.put(TreeContainer.class, "DatabaseLevelMeta");
        map.put(CollectionDetailNode.class, "CollectionHistory");
        map.put(ObjectNode.class, "DatabaseDescendant");
        map.put(DatabaseNode.class, "Database");
        map.put(ColorableItem.class, "D");
        map.put(ProcedureNode.class, "Function");
        map.put(InfoLabelItem.class, "GridFSBucket");
        map.put(IndexGroupNode.class, "IndexMeta");
        map.put(IndexNode.class, "IndexNode");
        map.put(TextItem.class, "Info");
        map.put(RevealTarget.class, "ListCollections");
        map.put(LazyLoader.class, "ReplicaMember");
        map.put(ObjectFolderNode.class, "ReplicaSet");
        map.put(NodeLabelItem.class, "Role");
        map.put(StarredItemsNode.class, "Starred");
        map.put(ProcedureNode.class, "SystemCollection");
        map.put(UserNode.class, "User");
        map.put(ViewNode.class, "View");

        return map;
    }

    /**
     * getButton receives the JFace OK and Cancel IDs, for example through a dialog's getButton; a
     * null result skips that button.
     */
    public static void addDialogButtonNames(Function getButton) {
        Button bShell = (Button)getButton.apply(IDialogConstants.OK_ID);
        if (bShell != null) addName(bShell, "DIALOG_OK");

        bShell = (Button)getButton.apply(IDialogConstants.CANCEL_ID);
        if (bShell != null) addName(bShell, "DIALOG_CANCEL");
    }

    public static void addName(Control control, String name) {
        if (FeatureFlag.AUTOMATION_ACCESSIBILITY.isEnabled())
            Logger.warn("AccessibilityUtil: addAccessibilityName() called with control " + control + " and name " + name);

        accessibleOf(control).ifPresent(a -> a.addAccessibleListener(new ControlNameAdapter(control, name)));
    }

    /**
     * The ID is stored under a fixed data key even when the flag is off, but the accessible name
     * is added only when the flag is on.
     */
    public static void setComponentId(Control control, String id) {
        if (control == null) return;

        control.setData("@@_3T_COMPONENT_ID_@@", id);
        AccessibilityUtil.addName(control, id);
    }

    /**
     * Adds the name only when SwtUtils.hasName reports false for the control.
     */
    public static void addNameIfAbsent(Control control, String s) {
        if (!SwtUtils.hasName(control)) addName(control, s);
    }

    /**
     * Adds the name first, then a listener that reports the control as a push button.
     */
    public static void addNameAndRole(Control c, String name) {
        addName(c, name);
        accessibleOf(c).ifPresent(a -> a.addAccessibleControlListener(new ControlRoleAdapter()));
    }

    private static final int VERSION = 29;

    public static int getVersion() {
        return VERSION;
    }
}
