/*
 * Holds one row of a comparison result: its DiffType, the source and target CompareSide, and the
 * two values. The sides are fixed at construction, while the type and values can be changed
 * through setters. describeSource and describeTarget build text of the form
 * database.collection/value for each side.
 */
package eldanex.compare.row;

import t3.datacompare.model.CompareSide;
import t3.utils.document.DiffType;

public class DiffRow
{
  private DiffType type;

  /**
   * Final and never null-checked, so the describe methods need non-null sides.
   */
  private final CompareSide sourceInfo;
  private final CompareSide targetInfo;

  // For 'DIFFERING' rows, 'sourceValue' holds the source value and 'targetValue' holds the target value.
  // For 'SOURCE_ONLY' rows only 'sourceValue' is set, for 'TARGET_ONLY' rows only 'targetValue' is set.
  private Object sourceValue;
  private Object targetValue;

  public DiffRow(
    DiffType type,
    CompareSide sourceInfo,
    CompareSide targetInfo,
    Object sourceValue,
    Object targetValue)
  {
    this.type = type;
    this.sourceInfo = sourceInfo;
    this.targetInfo = targetInfo;
    this.sourceValue = sourceValue;
    this.targetValue = targetValue;
  }

  public DiffType getType()
  {
    return type;
  }

  public void setType(DiffType type)
  {
    this.type = type;
  }

  public CompareSide getSourceInfo()
  {
    return sourceInfo;
  }

  public CompareSide getTargetInfo()
  {
    return targetInfo;
  }

  public Object getSourceValue()
  {
    return sourceValue;
  }

  public Object getTargetValue()
  {
    return targetValue;
  }

  public void setSourceValue(Object sourceValue)
  {
    this.sourceValue = sourceValue;
  }

  public void setTargetValue(Object targetValue)
  {
    this.targetValue = targetValue;
  }

  /**
   * For example, database "db1", collection "users" and value 42 give "db1.users/42". An absent
   * value is printed as "null" by string concatenation.
   */
  public String describeSource()
  {
    return getSourceInfo().getDatabaseName() + "." + getSourceInfo().getCollectionName() + "/" + sourceValue;
  }

  public String describeTarget()
  {
    return getTargetInfo().getDatabaseName() + "." + getTargetInfo().getCollectionName() + "/" + targetValue;
  }
}
