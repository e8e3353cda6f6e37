/*
 * When selected, puts back the default key binding of each action that MenuAction lists for the
 * stored category, then refreshes the tree viewer so the bindings it shows match the new state.
 */
package t3.utils.gui.keystore;

import java.util.List;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.actions.DisplayNamed;
import t3.utils.actions.MenuAction;
import t3.utils.keys.KeyBindings;

class CategoryActionsListener extends SelectionAdapter
{
    final Object category;
    final TreeViewer viewer;
    final KeymapPanel owner;

    @Override public void widgetSelected( final SelectionEvent e ) {
        // The category is kept as a plain Object and only cast here, so it must be a DisplayNamed
        // or this cast throws when the widget is selected.
        final List<MenuAction> actions = MenuAction.actionsInCategory( (DisplayNamed) category );
        for ( final MenuAction a : actions ) {
            KeyBindings.restoreDefault( a );
        }
        this.viewer.refresh();
    }

    CategoryActionsListener( final KeymapPanel owner, final Object category, final TreeViewer viewer)
    {
        this.owner = owner;
        this.category = category;
        this.viewer = viewer;
    }
}
