package eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class MaskingNode {

    /**
     * Null for a root node; getParent returns it unchanged.
     */
    protected MaskingNode parent;

    /**
     * Final list created with the node; subclasses fill it and it is never replaced.
     */
    protected final List children = new ArrayList<>();

    abstract boolean hasChildren();

    abstract boolean isExpanded();


    abstract MaskingNode duplicate();

    /** The parent node. */
    MaskingNode getParent() {
        return parent;
    }

    /**
     * Incorporates a node into this node hierarchy.
     *
     * @param what a node that will be incorporated into this node hierarchy.
     */
    protected abstract MaskingNode attachTo(MaskingNode what);

    /* Consume the node by interacting with this MaskingNode in a specific fashion defined by the visitor. */
    abstract void accept(MaskingVisitor visitor);

    abstract List getChildren();

    /** Returns a map representation of this node. */
    abstract Map toMap();

    abstract boolean isEmpty();

    private MaskingMethod masking;

    public MaskingMethod getMasking() {
        return masking;
    }

    protected void setMasking(MaskingMethod md)  {
        this.masking = md;
    }

    /**
     * Recurses into every child; each subclass override decides what happens at its own level, and
     * leaves end the recursion when they have no children.
     */
    void setChildrenEnabled(boolean enable) {
        getChildren().forEach(child -> ((MaskingNode) child).setChildrenEnabled(enable));
    }

    /**
     * Same recursion as setChildrenEnabled, for visibility.
     */
    void setChildrenVisible(boolean visible) {
        getChildren().forEach(child -> ((MaskingNode) child).setChildrenVisible(visible));
    }
}
