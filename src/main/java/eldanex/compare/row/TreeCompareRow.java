/*
 * Extends CompareRowBase with the two SWT tree items a comparison row came from and a row color.
 * The first constructor derives each CompareSide from the CollectionNode stored as the tree item's
 * data. The second takes prepared sides and passes their copy() results, and the third reuses
 * another row's settings with no tree items. The item-based constructors take the head of a shared
 * color list and rotate it, so consecutive rows get successive colors.
 */
package eldanex.compare.row;

import java.util.Collections;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.TreeItem;

import t3.datacompare.model.ComparisonOptions;
import t3.datacompare.model.CompareRowBase;
import t3.datacompare.model.CompareSide;
import t3.datacompare.model.FilterMode;
import t3.utils.swt.SwtUtils;
import t3.utils.connlist.CollectionNode;
import t3.utils.gui.theming.Theme;
import t3.utils.gui.theming.ThemeSettings;

public class TreeCompareRow extends CompareRowBase
{
  private final TreeItem sourceItem;
  private final TreeItem targetItem;
  /**
   * This initializer runs after the super call and before each constructor body, so every row
   * starts with the default color. That color can be null off a live UI thread.
   */
  private Color color = defaultColor();

  public TreeCompareRow(
    TreeItem sourceItem,
    String sourceRowId,
    String sourceAlias,
    TreeItem targetItem,
    String targetRowId,
    String targetAlias,
    boolean treeRow,
    ComparisonOptions filteredOptions,
    FilterMode filterMode,
    ComparisonOptions sourceReplacementLists,
    ComparisonOptions comparisonType,
    List colors)
  {
    // Both items' data must be a CollectionNode with a connection. The connection id, database and
    // collection names come from that node, and the row id and alias come from the arguments.
    super(new CompareSide(
      ((CollectionNode) sourceItem.getData()).getConnection().getId(),
      ((CollectionNode) sourceItem.getData()).getDatabaseName(),
      ((CollectionNode) sourceItem.getData()).getName(),
      sourceRowId,
      sourceAlias),
      new CompareSide(
        ((CollectionNode) targetItem.getData()).getConnection().getId(),
        ((CollectionNode) targetItem.getData()).getDatabaseName(),
        ((CollectionNode) targetItem.getData()).getName(),
        targetRowId,
        targetAlias),
      treeRow,
      filteredOptions,
      filterMode,
      sourceReplacementLists,
        comparisonType);

    this.sourceItem = sourceItem;
    this.targetItem = targetItem;

    // Assign color from the color list and rotate for next time
    color = (Color) colors.get(0);
    // The list must be non-empty and modifiable. Rotating by 1 moves the last element to the
    // front, so [A, B, C] becomes [C, A, B] and the next row takes C.
    Collections.rotate(colors, 1);
  }

  public TreeCompareRow(
    TreeItem sourceItem,
    CompareSide sourceSettings,
    TreeItem targetItem,
    CompareSide targetSettings,
    boolean compareThemeAndEventLoop,
    ComparisonOptions filteredOptions,
    FilterMode filterMode,
    ComparisonOptions sourceReplacementLists,
    ComparisonOptions comparisonType,
    int destinationType,
    boolean saveOrder,
    boolean dirtyCheckCheckbox,
    double sourceOrder,
    List colors,
    boolean useDatabasePagingPerformance
  )
  {
    // The sides are passed as copy() results, not as the caller's objects.
    super(sourceSettings.copy(),
      targetSettings.copy(),
      compareThemeAndEventLoop,
      filteredOptions,
      filterMode,
      sourceReplacementLists,
      comparisonType,
      destinationType,
      saveOrder,
      dirtyCheckCheckbox,
      sourceOrder,
      useDatabasePagingPerformance);

    this.sourceItem = sourceItem;
    this.targetItem = targetItem;

    // Without both items the row keeps the default color and the shared list is not rotated.
    if (this.sourceItem != null && this.targetItem != null)
    {
      // Assign color from the color list and rotate for next time
      color = (Color) colors.get(0);
      Collections.rotate(colors, 1);
    }
  }

  public TreeCompareRow(CompareRowBase row)
  {
    // Passes the other row's source and target objects on directly. sourceItem and targetItem stay
    // null, so hasTreeItems is false and the color stays the default.
    super(row.getSource(),
      row.getTarget(),
      row.isTreeRow(),
      row.getFilteredOptions(),
      row.getFilterMode(),
      row.getSourceReplacementLists(),
      row.getComparisonType(),
      row.getDestinationType(),
      row.isSaveOrder(),
      row.isDirtyCheckCheckbox(),
      row.getSourceOrder(),
      row.isUseDatabasePagingPerformance());

    this.sourceItem = null;
    this.targetItem = null;
  }

  public TreeItem getSourceItem()
  {
    return sourceItem;
  }

  public TreeItem getTargetItem()
  {
    return targetItem;
  }

  public Color getColor()
  {
    return color;
  }

  @Override
  public boolean hasTreeItems()
  {
    return sourceItem != null && targetItem != null;
  }

  /**
   * Uses the calling thread's Display and returns null unless SwtUtils.isAlive accepts it. With a
   * live display, a custom theme gives the theme's primary-background color and otherwise the
   * system white is used.
   */
  private static Color defaultColor()
  {
    Color backgroundColor = null;
    Display display = Display.getCurrent();
    if (SwtUtils.isAlive(display))
    {
      backgroundColor = ThemeSettings.INSTANCE.isCustomTheme() ? Theme.getColor("primary-background") : display.getSystemColor(SWT.COLOR_WHITE);
    }
    return backgroundColor;
  }
}
