/*
 * Turns a DiffResult into lists of DiffRow objects split by kind: differing pairs, source-only
 * values and target-only values. populate() clears and rebuilds the three lists, and every row
 * carries the result's source and target CompareSide. Until populate() is called, the getters
 * return empty lists. sortedRows() merges the three into a new list ordered by DiffRowComparator
 * and leaves the originals in their kind order.
 */
package eldanex.compare.diff;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.math3.util.Pair;

import eldanex.compare.row.DiffRow;
import t3.datacompare.model.DiffResult;
import t3.utils.document.DiffType;

public class DiffCollector

{
  private final DiffResult result;

  /**
   * The getters return these live lists rather than copies, so holders see the effect of later
   * populate() calls.
   */
  private final List differing = new ArrayList<>();
  private final List sourceOnly = new ArrayList<>();
  private final List targetOnly = new ArrayList<>();

  public DiffCollector(DiffResult result)
  {
    this.result = result;
  }

  public List getDiffering()
  {
    return differing;
  }

  public List getSourceOnly()
  {
    return sourceOnly;
  }

  public List getTargetOnly()
  {
    return targetOnly;
  }

  public DiffResult getResult()
  {
    return result;
  }

  public List sortedRows()
  {
    // The capacity is presized to the combined count; the new list is sorted, and the three source
    // lists are left untouched.
    List sortedRows = new ArrayList<>(differing.size() + sourceOnly.size() + targetOnly.size());
    sortedRows.addAll(differing);
    sortedRows.addAll(sourceOnly);
    sortedRows.addAll(targetOnly);

    Collections.sort(sortedRows, new DiffRowComparator(this));
    return sortedRows;
  }

  public void populate()
  {
    // Clearing first lets populate() run again without duplicating rows.
    differing.clear();
    sourceOnly.clear();
    targetOnly.clear();

    for (Pair<Object, Object> diff : result.getDiffering())
    {
      // A pair's first element becomes sourceValue and its second becomes targetValue.
      differing.add(new DiffRow(DiffType.DIFFERING,
        result.getCompareRow().getSource(), result.getCompareRow().getTarget(),
        diff.getFirst(), diff.getSecond()));
    }

    // Source-only rows get a null target value, and target-only rows below get a null source
    // value.
    for (final Object firstEntry : result.getSourceOnly())
    {
      sourceOnly.add(new DiffRow(DiffType.SOURCE_ONLY,
        result.getCompareRow().getSource(), result.getCompareRow().getTarget(),
        firstEntry, null));
    }

    for (final Object diff : result.getTargetOnly())
    {
      targetOnly.add(new DiffRow(DiffType.TARGET_ONLY,
        result.getCompareRow().getSource(), result.getCompareRow().getTarget(),
        null, diff));
    }
  }
}
