/*
 * Supplies the text, icon, colours, tooltip and styled text for one column of the documents table,
 * finding each cell's DocumentNode through the column model (rowModel) and checking the shared
 * view state. Each StyledLabelProvider getter casts its element to ColumnRef and hands it to a
 * typed method. Styled text highlights marked leaf values by matching the node's description
 * against the cell text, reusing a compiled pattern kept in fields between calls. Icons and type
 * colours depend on the owner's hideFieldTypes flag and on the view model's type icon and type
 * colour settings.
 */
package utils.docsview.tableview;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;

import app.query.masking.MaskingUtils;
import app.utils.DocumentMessages;
import app.utils.docsview.DocsTableViewState;
import app.utils.docsview.FieldTypeLabelProvider;
import app.utils.docsview.ThemeColors;
import t3.utils.document.ColorProperty;
import t3.utils.document.DiffType;
import t3.utils.document.DocumentAttribute;
import t3.utils.document.DocumentNode;
import t3.utils.document.FieldType;
import t3.utils.gui.ColorUtils;
import t3.utils.gui.StatusStyler;
import t3.utils.settings.AiSettingsChecker;
import t3.utils.table.StyledLabelProvider;

final class CellLabelProvider implements StyledLabelProvider {

  private final DocsTableColumn rowModel;
  private final DocsTableViewState viewState;
  private final Color sensitiveColor;
  private StatusStyler plainStyler;
  private StatusStyler highlightStyler;
  /**
   * Cache used by updatePattern: the last compiled pattern, plus the case mode and text it was
   * built from. It is rebuilt only when either of those changes.
   */
  private Pattern searchPattern;
  private boolean caseSensitive;
  private String searchText;
  final DocsTableView owner;

  CellLabelProvider(DocsTableView docsTableView, DocsTableColumn rowModel, DocsTableViewState viewState) {
    owner = docsTableView;
    sensitiveColor = ThemeColors.getHiddenValueColor();
    plainStyler = new StatusStyler(null);
    highlightStyler = new StatusStyler(null, ColorUtils.getHighlightForeground(), ColorUtils.getHighlightBackground());
    this.rowModel = rowModel;
    this.viewState = viewState;
  }

  /**
   * Returns an empty string for a null element, a hidden column, or a row whose node has diff type
   * SOURCE_ONLY_TARGET_SIDE or TARGET_ONLY_SOURCE_SIDE. Otherwise a found document is formatted by
   * the owner's valueFormatter and passed to truncate with a limit of 256. Without a document the
   * column's cellName is shown.
   */
  public String displayText(ColumnRef element) {
    if (element == null) {
      return "";
    }
    if (viewState.isColumnHidden(rowModel)) {
      return "";
    }
    if (EnumSet.of(DiffType.SOURCE_ONLY_TARGET_SIDE, DiffType.TARGET_ONLY_SOURCE_SIDE)
        .contains(element.getNode().getDiffType())) {
      return "";
    }
    DocumentNode doc = rowModel.findDocument(element).orElse(null);
    return doc == null ? rowModel.cellName(element) : DocumentMessages.truncate(owner.valueFormatter.format(doc), 256);
  }

  /**
   * No icon when type display is off (hideFieldTypes or the view model's icon setting), for a null
   * element or a hidden column, or when fieldTypeOf finds no type.
   */
  public Image imageFor(ColumnRef element) {
    boolean showFieldIcons = owner.viewModel.isShowTypeIcons();
    if (owner.hideFieldTypes || !showFieldIcons) {
      return null;
    }
    if (element == null) {
      return null;
    }
    if (viewState.isColumnHidden(rowModel)) {
      return null;
    }
    FieldType type = fieldTypeOf(element);
    if (type == null) {
      return null;
    }
    return FieldTypeLabelProvider.getImage(type);
  }

  /**
   * Background comes only from the node's diff type sync colour; with no diff type the result is
   * null.
   */
  public Color backgroundFor(ColumnRef element) {
    if (element == null) {
      return null;
    }
    Color color = null;
    if (element.getNode().getDiffType() != null) {
      color = element.getNode().getDiffType().getSyncColour();
    }
    return color;
  }

  /**
   * There are three cases. A missing or unmarked document is drawn plain. A marked node with
   * children is drawn entirely in the highlight style. A marked leaf is drawn plain, with each
   * match of its description highlighted by appendHighlighted.
   */
  public StyledString buildStyledText(ColumnRef element) {
    DocumentNode doc = rowModel.findDocument(element).orElse(null);
    StyledString styledString = new StyledString();
    if (doc == null || !doc.isMarked()) {
      styledString.append(displayText(element), plainStyler);
    } else if (doc.hasChildren()) {
      styledString.append(displayText(element), highlightStyler);
    } else {
      appendHighlighted(styledString, element, doc);
    }
    return styledString;
  }

  /**
   * Appends the whole text plain, then restyles each match. Example: description "ab" on text
   * "xAbyab" for an unlocked node matches case-insensitively at indices 1 and 4, so ranges 1–2 and
   * 4–5 get highlightStyler. For a locked node only index 4 matches.
   */
  private void appendHighlighted(StyledString styledString, ColumnRef element, DocumentNode doc) {
    String text = displayText(element);
    styledString.append(text, plainStyler);
    // The node's description is the search text, and each highlight spans its length starting from
    // a match position.
    String searchText = doc.getDescription();
    updatePattern(doc, searchText);
    Matcher matcher = searchPattern.matcher(text);
    List<Integer> startIndices = new ArrayList<>();
    while (matcher.find()) {
      startIndices.add(matcher.start());
    }
    for (Integer start : startIndices) {
      styledString.setStyle(start, searchText.length(), highlightStyler);
    }
  }

  /**
   * Compiles the description with LITERAL, so regex metacharacters match themselves. Locked nodes
   * match case-sensitively, others case-insensitively. Compilation is skipped when
   * patternUnchanged finds that the cache already fits.
   */
  private void updatePattern(DocumentNode doc, String searchText) {
    if (patternUnchanged(doc, searchText)) {
      return;
    }
    int flags = Pattern.LITERAL;
    if (!doc.isLocked()) {
      flags |= Pattern.CASE_INSENSITIVE;
    }
    caseSensitive = doc.isLocked();
    this.searchText = searchText;
    searchPattern = Pattern.compile(searchText, flags);
  }

  /**
   * True only when a pattern exists and both the case mode (doc.isLocked) and the text match those
   * it was compiled with; the first call therefore always compiles.
   */
  private boolean patternUnchanged(DocumentNode doc, String searchText) {
    if (searchPattern == null) {
      return false;
    }
    if (doc.isLocked() != caseSensitive) {
      return false;
    }
    return searchText.equals(this.searchText);
  }

  /**
   * Order of precedence: masked values get the hidden-value colour, then a ColorProperty extension
   * on the node's reference, then the field type colour. A node with no reference gets null, not
   * even the type colour.
   */
  public Color foregroundFor(ColumnRef element) {
    if (element == null) {
      return null;
    }
    DocumentNode doc = rowModel.findDocument(element).orElse(null);
    if (doc == null) {
      return null;
    }
    if (MaskingUtils.isHidden(doc)) {
      return sensitiveColor;
    }
    DocumentAttribute node = doc.getReference();
    if (node == null) {
      return null;
    }
    // orElse evaluates fieldColor(element) before the Optional is checked, so the type colour is
    // computed even when a ColorProperty colour wins.
    return node.findExtension(ColorProperty.class).map(n -> n.getColor()).orElse(fieldColor(element));
  }

  /**
   * Uses the same checks as imageFor, but with the colour setting. The RGB for the type from the
   * table view colour settings becomes a Color through ColorUtils.
   */
  private Color fieldColor(ColumnRef element) {
    boolean showFieldColors = owner.viewModel.isShowTypeColors();
    if (owner.hideFieldTypes || !showFieldColors) {
      return null;
    }
    if (viewState.isColumnHidden(rowModel)) {
      return null;
    }
    FieldType type = fieldTypeOf(element);
    if (type == null) {
      return null;
    }
    return ColorUtils.getColor(AiSettingsChecker.getInstance().getTableViewColors().colorOf(type).getRGB());
  }

  /**
   * Prefers the found document's own type and falls back to the column's findFieldType, which an
   * implementation may answer for cells without a document. Returns null if neither gives a type.
   */
  private FieldType fieldTypeOf(ColumnRef element) {
    return rowModel.findDocument(element)
        .map(field -> field.getType())
        .orElseGet(() -> rowModel.findFieldType(element).orElse(null));
  }

  /**
   * Null for every cell, so no cell gets its own font.
   */
  public Font fontFor(ColumnRef element) {
    return null;
  }

  /**
   * ObjectId values get the formatter's description, and this check comes before masking, so a
   * hidden ObjectId still shows that description. Other masked values get a fixed notice;
   * everything else has no tooltip.
   */
  public String tooltipFor(ColumnRef element) {
    if (element == null) {
      return null;
    }
    DocumentNode doc = rowModel.findDocument(element).orElse(null);
    if (doc == null) {
      return null;
    }
    if (doc.getType() == FieldType.OBJECT_ID) {
      return owner.valueFormatter.describeObjectId(doc.getValue());
    }
    if (MaskingUtils.isHidden(doc)) {
      return "Hidden to protect sensitive data.";
    }
    return null;
  }

  /**
   * Each interface method casts to ColumnRef, so any other element type raises ClassCastException,
   * while null passes through the cast.
   */
  @Override
  public String getText(Object element) {
    return displayText((ColumnRef) element);
  }

  @Override
  public Image getImage(Object element) {
    return imageFor((ColumnRef) element);
  }

  @Override
  public Color getBackground(Object element) {
    return backgroundFor((ColumnRef) element);
  }

  @Override
  public Color getForeground(Object element) {
    return foregroundFor((ColumnRef) element);
  }

  @Override
  public Font getFont(Object element) {
    return fontFor((ColumnRef) element);
  }

  @Override
  public String getToolTipText(Object element) {
    return tooltipFor((ColumnRef) element);
  }

  @Override
  public StyledString getStyledText(Object element) {
    return buildStyledText((ColumnRef) element);
  }
}
