package app.searchindex.ui;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

import t3.utils.gui.theming.Theme;

// HELPER that resolves the search-index panel colors through `Theme`.
final class SearchIndexColors {

  private SearchIndexColors() {}

  /// The muted color used for supporting text, such as section descriptions.
  ///
  static Color secondaryTextColor() {
    // Same color as mutedTextColor, kept under its own name for callers.
    return mutedTextColor();
  }


  /// The background an edited control takes while its content is invalid.
  static Color invalidBackground() {
    return Theme.getColor("invalid-target-background", new RGB(0xE9, 0xD4, 0xD4));
  }


  /// The background of a selected navigation row.
  ///
  static Color navSelectedBackground() {
    return Theme.getColor("search-index-nav-selected-background", new RGB(0xDD, 0xE7, 0xF6));
  }


  /// The color of field text.
  ///
  static Color fieldTextColor() {
    // Same alias and default as TextTone.FIELD, so the two stay in step only if both are changed
    // together.
    return Theme.getColor("search-index-field-text", new RGB(0x1F, 0x5F, 0xAD));
  }


  /// The muted color of secondary text.
  ///
  static Color mutedTextColor() {
    // Same alias and default as TextTone.SECONDARY.
    return Theme.getColor("search-index-secondary-text", new RGB(0x70, 0x70, 0x70));
  }


  /// The error color, used for example by the *required* asterisk.
  ///
  static Color errorColor() {
    // Reuses the error tone, so a theme override of that tone also recolors this color.
    return StatusTone.ERROR.getColor();
  }
}
