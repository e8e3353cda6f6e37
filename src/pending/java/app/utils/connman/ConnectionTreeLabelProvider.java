/*
 * Supplies the text and colour for rows in a connection tree. Both depend on the model: greyed-out
 * state sets the colour, and folder membership or the label context sets the text.
 */
package app.utils.connman;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

class ConnectionTreeLabelProvider extends ColumnLabelProvider {
  final ConnectionTreeModel model;

  ConnectionTreeLabelProvider(ConnectionTreeModel model) {
    this.model = model;
  }

  @Override
  public Color getForeground(Object element) {
    if(element instanceof ConnectionDescriptor) {
      ConnectionDescriptor connectionDescriptor = (ConnectionDescriptor) element;
      // Connections the model marks as greyed out are drawn in the system dark grey; all other
      // elements keep the default colour.
      return model.isGreyedOut(connectionDescriptor)
          ? Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GRAY)
          : super.getForeground(element);
    }
    else {
      return super.getForeground(element);
    }
  }

  @Override
  public String getText(Object element) {
    if(!(element instanceof ConnectionDescriptor)) return "";
    final List<String> path;
    // A filed connection shows its folder path joined with its name: folder path [A, B] and name
    // db give "A / B / db". The path list is copied so adding the name leaves the folder
    // unchanged.
    if(model.folderByConnection != null && model.folderByConnection.containsKey(element)) {
      path = new ArrayList<>(model.folderByConnection.get(element).getPath());
      path.add(((ConnectionDescriptor)element).getName());
      return String.join(" / ", path);
    }
    else if(model.labelContext != null) {
      // Unfiled connections use the model's label context; with neither a folder nor a context,
      // the row is blank.
      return ((ConnectionDescriptor)element).getDisplayText(model.labelContext);
    }
    else {
      return "";
    }
  }
}
