/*
 * Labelled entry for one path field of a table node. Its text is the field's name, its type is the
 * field's type or null, and it reports no parent item.
 */
package utils.docsview.tableview;

import com.google.common.base.Strings;

import org.eclipse.jface.viewers.StyledString;

import app.utils.docsview.PathElement;
import t3.utils.document.FieldType;
import t3.utils.gui.LabelledItem;

class NamedFieldRow extends LabelledItem {

  final PathElement field;
  final DocsTableNode item;

  NamedFieldRow(DocsTableNode item, PathElement field) {
    this.item = item;
    this.field = field;
  }

  @Override
  public String getText() {
    return field.getName();
  }

  @Override
  public StyledString toStyledString() {
    // A null name becomes an empty styled string.
    return new StyledString(Strings.nullToEmpty(getText()));
  }

  @Override
  public FieldType getType() {
    return field.getFieldType().orElse(null);
  }

  @Override
  public DocsTableNode getParentItem() {
    return null;
  }
}
