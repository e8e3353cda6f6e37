package app.searchindex.ui;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.RGB;

import t3.utils.gui.StatusStyler;
import t3.utils.gui.theming.Theme;

/// Text colors used for styled text in the search index views.
///
enum TextTone {

  /// The muted color of supporting text.
  SECONDARY("search-index-secondary-text", new RGB(0x70, 0x70, 0x70)),

  /// The color of field text.
  FIELD("search-index-field-text", new RGB(0x1F, 0x5F, 0xAD));


  /// The theme alias a theme can override to recolor this tone.
  private final String themeAlias;

  /// The color used whenever the active theme does not override `themeAlias`.
  private final RGB defaultColor;


  TextTone(String themeAlias, RGB defaultColor) {
    this.themeAlias = themeAlias;
    this.defaultColor = defaultColor;
  }


  /// Yields a styler that colors a span of text with this tone.
  final StyledString.Styler createStyler() {
    // Only the foreground is set; the first and last arguments leave the other styling to the
    // text's defaults.
    return new StatusStyler(null, Theme.getColor(themeAlias, defaultColor), null);
  }
}
