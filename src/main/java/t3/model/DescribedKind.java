package t3.model;

import t3.utils.gui.icons.IconKey;

/**
 * A kind of item shown with an icon and a description (e.g. a task type).
 */
public interface DescribedKind {

    /**
     * The icon shown with the description of this kind.
     */
    IconKey getIcon();

    String getDescription();
}
