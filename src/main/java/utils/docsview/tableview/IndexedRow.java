/*
 * A ColumnRef that also carries a fixed integer index given when it is built.
 */
package utils.docsview.tableview;

import t3.utils.document.DocumentNode;

public class IndexedRow extends ColumnRef {

  private final int index;

  public IndexedRow(DocumentNode rowModel, int index) {
    super(rowModel);
    this.index = index;
  }

  public int getIndex() {
    return index;
  }
}
