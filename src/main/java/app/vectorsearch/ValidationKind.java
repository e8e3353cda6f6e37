package app.vectorsearch;

/** A part of an autoEmbed field, with the label shown for it. */
enum ValidationKind {

  TEXT("Text path");

  final String label;

  ValidationKind(final String label) {
    this.label = label;
  }
}
