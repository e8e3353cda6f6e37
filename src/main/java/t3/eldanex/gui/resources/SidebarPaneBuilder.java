/*
 * Fluent builder that gathers a sidebar pane's title, icon, three suppliers, click action and
 * tooltip, then turns them into a PaneDescriptor. Each with-method overwrites one field and
 * returns the same builder, so calls chain in any order. A repeated call keeps only the last
 * value.
 */
package t3.eldanex.gui.resources;

import java.util.function.Supplier;

import org.eclipse.swt.graphics.Image;

public class SidebarPaneBuilder {

	String title;
	Image icon;
	/**
	 * Raw Supplier types: the visible supplier answers a Boolean, the enabled one the pane's content
	 * (a Composite) and the collapsed one its section.
	 */
	Supplier visibleWhen;
	Supplier enabledWhen;
    Supplier collapsedWhen;
	Runnable action;
	String tooltip;

	public SidebarPaneBuilder withTitle(String inTitle) {
		title = inTitle;
		return this;
	}

	public SidebarPaneBuilder withIcon(Image inIcon) {
		icon = inIcon;
		return this;
	}

	public SidebarPaneBuilder withVisible(final Supplier<Boolean> visibleWhen) {
		this.visibleWhen = visibleWhen;
		return this;
	}

	public SidebarPaneBuilder withEnabled(final Supplier<?> enabledWhen) {
		this.enabledWhen = enabledWhen;
		return this;
	}

    public SidebarPaneBuilder withCollapsed(final Supplier<?> collapsedWhen) {
        this.collapsedWhen = collapsedWhen;
        return this;
    }

	public SidebarPaneBuilder withAction(Runnable inAction) {
		action = inAction;
		return this;
	}

	public SidebarPaneBuilder withTooltip(String inTip) {
		tooltip = inTip;
		return this;
	}

	/**
	 * Passes the builder itself to PaneDescriptor; any field no with-method set is still null at
	 * this point.
	 */
	public PaneDescriptor build() {
		return new PaneDescriptor(this);
	}
}
