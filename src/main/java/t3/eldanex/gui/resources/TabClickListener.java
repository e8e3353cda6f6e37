package t3.eldanex.gui.resources;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

import app.eldanex.gui.AppWindow;

/**
 * Tab-side mouse handler: on mouse up it selects its tab, unless the application's tree is marked
 * collapsed, in which case only that mark is cleared.
 */
class TabClickListener extends MouseAdapter {
    final SidebarIconTab tab;

    TabClickListener( SidebarIconTab tab ) {
        this.tab = tab;
    }

    /**
     * A click that only clears the collapsed mark does not select the tab; a later click does.
     */
    @Override
    public void mouseUp( MouseEvent e ) {
        if ( AppWindow.getInstance().isTreeCollapsed() ) {
            AppWindow.getInstance().setTreeCollapsed( false );
        } else {
            tab.select();
        }
    }
}
