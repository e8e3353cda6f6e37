package app.searchindex.ui;

import java.util.Optional;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

import t3.searchindex.IndexStatus;
import t3.utils.gui.theming.Theme;

/// Tones a status Label can take to reflect the state it reports.
///
/// Each tone's default color is used unless the active theme overrides the
/// tone's alias.
///
enum StatusTone {

  /// The index can be queried: `READY`.
  OK("search-index-status-ok-text", new RGB(0x2E, 0x7D, 0x32)),

  /// The index is not yet, or no longer, in a settled state: `PENDING`,
  /// `BUILDING`, `STALE` and `DELETING`.
  PENDING("search-index-status-pending-text", new RGB(0x9A, 0x67, 0x00)),

  /// The index cannot be used: `FAILED` and `DOES_NOT_EXIST`.
  ERROR("search-index-status-error-text", new RGB(0xC6, 0x28, 0x28));


  /// The theme alias a theme can override to recolor this tone.
  private final String themeAlias;

  /// The color used whenever the active theme does not override `themeAlias`.
  private final RGB defaultColor;


  StatusTone(String themeAlias, RGB defaultColor) {
    this.themeAlias = themeAlias;
    this.defaultColor = defaultColor;
  }


  /// Yields the tone that reflects `status`, or an empty Optional when the
  /// status is `UNKNOWN`.
  ///
  static Optional<StatusTone> of(IndexStatus status) {
    // The switch covers every status without a default, so adding a status to IndexStatus without
    // a case here fails at compile time.
    return switch (status) {
      case READY -> Optional.of(OK);

      case FAILED, DOES_NOT_EXIST -> Optional.of(ERROR);

      case PENDING, BUILDING, STALE, DELETING -> Optional.of(PENDING);

      // Callers then leave the label at its plain color.
      case UNKNOWN -> Optional.empty();
    };
  }


  /// Yields the color this tone is drawn in.
  Color getColor() {
    // Resolved on each call, so a change of theme shows up on the next call.
    return Theme.getColor(themeAlias, defaultColor);
  }
}
