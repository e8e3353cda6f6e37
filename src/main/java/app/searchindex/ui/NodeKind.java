package app.searchindex.ui;

/// The kind of a node: a group, a field, or an attribute of a field.
///
enum NodeKind {

  /// A node that groups other nodes.
  GROUP,

  /// A field.
  FIELD,

  /// An attribute of a field.
  ATTRIBUTE
}
