/*
 * A mutable pair of a name and an optional field type; the one-argument constructor leaves the
 * type null.
 */
package utils.docsview.tableview;

import t3.utils.document.FieldType;

public class FieldColumn {

  private String name;
  private FieldType type;

  public FieldColumn(String name, FieldType type) {
    this.name = name;
    this.type = type;
  }

  public FieldColumn(String name) {
    this(name, null);
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public FieldType getType() {
    return type;
  }

  public void setType(FieldType type) {
    this.type = type;
  }

  /**
   * Equality uses only the name, so FieldColumn("a") equals FieldColumn("a", FieldType.STRING);
   * hashCode likewise hashes only the name.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    FieldColumn that = (FieldColumn) o;

    return name != null ? name.equals(that.name) : that.name == null;
  }

  @Override
  public int hashCode() {
    return name.hashCode();
  }
}
