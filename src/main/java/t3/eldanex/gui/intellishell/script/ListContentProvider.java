/*
 * Content provider that shows a List input as a flat tree: getElements returns the list's elements
 * as an array, and every element reports no parent and no children.
 */
package t3.eldanex.gui.intellishell.script;

import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;

class ListContentProvider implements ITreeContentProvider
    {
      final UnitsView panel;
      
      ListContentProvider(UnitsView unitsView)
      {
        this.panel = unitsView;
      }

      public Object[] getElements(Object inputElement)
      {
        // The input must be a List; anything else fails the cast.
        List units = (List) inputElement;
        return units.toArray();
      }

      @Override
      public Object[] getChildren(Object parentElement)
      {
        return new Object[0];
      }

      @Override
      public Object getParent(Object element)
      {
        return null;
      }

      @Override
      public boolean hasChildren(Object element)
      {
        return false;
      }
    }
