/*
 * Column model for the documents table. Implementations supply the root node, name, paths, sort
 * column, lock state and field lookup. Default methods derive from these the cell names, field
 * types, the most common editable type, the id-column checks and the read-only status.
 */
package utils.docsview.tableview;

import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;
import com.google.common.collect.Multisets;

import java.util.Optional;

import app.utils.docsview.ViewLevelPath;
import t3.utils.document.DocumentNode;
import t3.utils.document.FieldType;

public interface DocsTableColumn {

  DocsTableNode getRootItem();

  /**
   * The default finds no document, so cellName gives "" and findFieldType gives empty unless
   * overridden.
   */
  default Optional<DocumentNode> findDocument(ColumnRef element) {
    return Optional.empty();
  }

  default String cellName(ColumnRef element) {
    return findDocument(element).map(doc -> doc.getName()).orElse("");
  }

  default Optional<FieldType> findFieldType(ColumnRef element) {
    return findDocument(element)
        .map(doc -> doc.getType());
  }

  String getName();

  /**
   * Counts the types of the root item's cells, keeping only types that are in-place editable, and
   * returns the most frequent. Example: STRING, STRING and one other editable type give STRING.
   * With no editable types it returns defaultFieldType.
   */
  default FieldType dominantFieldType() {
    Multiset<FieldType> counts = HashMultiset.create(FieldType.values().length);
    for (Object obj : getRootItem().getElements()) {
      findFieldType((ColumnRef) obj)
          .filter(FieldType::isInPlaceEditable)
          .ifPresent(counts::add);
    }
    return Multisets.copyHighestCountFirst(counts)
        .stream()
        .findFirst()
        .orElse(defaultFieldType());
  }

  default FieldType defaultFieldType() {
    return FieldType.STRING;
  }

  ViewLevelPath getFieldPath();

  ViewLevelPath getParentPath();

  /**
   * The path of the column's field from the documents: the level's path followed by the field's.
   */
  default ViewLevelPath getViewPath() {
    return ViewLevelPath.concat(getParentPath(), getFieldPath());
  }

  boolean isNested();

  SortColumn getSortColumn();

  Optional findField(ColumnRef element);

  /**
   * Needs both an id sort column and the exact name {Document id}.
   */
  default boolean isDocumentIdColumn() {
    return getSortColumn().isIdColumn()
        && getName().equals("{Document id}");
  }

  /**
   * True for the top-level _id field: an id sort column whose root item has no parent node and
   * whose field path equals the _id path.
   */
  default boolean isIdPathColumn() {
    return getSortColumn().isIdColumn()
        && !getRootItem().getParentNode().isPresent()
        && getFieldPath().equals(ViewLevelPath.named("_id", null));
  }

  boolean isLocked();

  /**
   * An unlocked column always gives false, whatever its ancestors; a locked one defers to its root
   * item.
   */
  default boolean hasLockedAncestor() {
    if (!isLocked()) {
      return false;
    }
    return getRootItem().hasLockedAncestor();
  }

  /**
   * Read-only when the sort column is not a data column, when the view options say read-only, or
   * when the column is locked.
   */
  default boolean isReadOnly() {
    return !getSortColumn().isDataColumn()
        || getRootItem().getViewOptions().isReadOnly()
        || isLocked();
  }
}
