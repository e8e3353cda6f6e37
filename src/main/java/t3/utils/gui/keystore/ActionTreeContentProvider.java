package t3.utils.gui.keystore;

import org.apache.commons.lang3.ArrayUtils;
import org.eclipse.jface.viewers.ITreeContentProvider;

import t3.utils.actions.DisplayNamed;
import t3.utils.actions.MenuAction;

/** 
 * Tree content provider for action categories.
 * <p>
 * The roots are the categories without a parent; a category's children are
 * its sub-categories followed by the actions in it.  
 */
public class ActionTreeContentProvider implements ITreeContentProvider
{
    final KeymapPanel owner;

    @Override public Object[] getChildren( final Object element ) {
        if( element instanceof DisplayNamed ) {
            // Parents are matched by identity (==), so a child belongs only to that exact category
            // instance. Sub-categories are listed before actions.
            return ArrayUtils.addAll(
                owner.getCategories().stream()
                    .filter( p -> p.getParent() == element )
                .toArray(),
                owner.getActions().stream()
                    .filter( p -> p.getCategory() == element )
                .toArray() );
        }
        // Actions and any non-category elements are leaves.
        return new Object[ 0 ];
    }

    // The input element is not used
    @Override public Object[] getElements( @SuppressWarnings( "unused" ) final Object x ) {
        // Roots are the categories whose parent is null.
        return owner.getCategories().stream()
            .filter( p -> p.getParent() == null )
        .toArray( DisplayNamed[]::new );
    }

    @Override public Object getParent( final Object element ) {
        if ( element instanceof MenuAction ) {
            return ((MenuAction)element).getCategory();
        }
        if( element instanceof DisplayNamed ) {
            return ((DisplayNamed)element).getParent();
        }
        return null;
    }

    /**
     * Every category reports children, so even an empty category shows an expand arrow.
     */
    @Override public boolean hasChildren( final Object element ) {
        return element instanceof DisplayNamed;
    }

    public ActionTreeContentProvider( final KeymapPanel owner ) {
        this.owner = owner;
    }
}
