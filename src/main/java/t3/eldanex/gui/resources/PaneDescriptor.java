/*
 * An immutable descriptor for a sidebar pane: title, icon, three suppliers, an action and a key,
 * copied from a SidebarPaneBuilder at construction, with builder() as the entry point. The
 * builder's fields map to differently named getters: visibleWhen feeds getSubtitleSupplier,
 * enabledWhen feeds getTooltipSupplier, collapsedWhen feeds getBadgeSupplier, and tooltip feeds
 * getKey.
 */
package t3.eldanex.gui.resources;

import java.util.function.Supplier;

import org.eclipse.swt.graphics.Image;

public final class
PaneDescriptor
{
    private final String title;
    private final Image icon;
    private final Supplier subtitleSupplier;
    private final Supplier tooltipSupplier;
    private final Supplier badgeSupplier;
    private final Runnable action;
    private final String key;

    /**
     * Package-private, so instances come through the builder. References are copied once, so later
     * changes to the builder's fields do not reach an existing descriptor.
     */
    PaneDescriptor(SidebarPaneBuilder builder)
    {
        this.title            = builder.title;
        this.icon             = builder.icon;
        this.subtitleSupplier = builder.visibleWhen;
        this.tooltipSupplier  = builder.enabledWhen;
        this.badgeSupplier    = builder.collapsedWhen;
        this.action           = builder.action;
        this.key              = builder.tooltip;
    }

    public String
    getTitle()
    {
        return this.title;
    }

    public Image
    getIcon()
    {
        return this.icon;
    }

    public Supplier
    getSubtitleSupplier()
    {
        return this.subtitleSupplier;
    }

    public Supplier
    getTooltipSupplier()
    {
        return this.tooltipSupplier;
    }

    public Supplier
    getBadgeSupplier()
    {
        return this.badgeSupplier;
    }

    public Runnable
    getAction()
    {
        return this.action;
    }

    public String
    getKey()
    {
        return this.key;
    }

    public static SidebarPaneBuilder
    builder()
    {
        return new SidebarPaneBuilder();
    }
}
