/*
 * Orders DiffRow objects by the text of their source value followed by the text of their target
 * value.
 */
package eldanex.compare.diff;

import java.util.Comparator;

import eldanex.compare.row.DiffRow;

class DiffRowComparator implements Comparator
{
  final DiffCollector collector;

  DiffRowComparator(DiffCollector collector)
  {
    this.collector = collector;
  }

  /**
   * A null side counts as empty text. For example, a source-only row "ab" gives "ab" and a
   * differing row "a"/"c" gives "ac", so the source-only row sorts first. Different rows can
   * compare equal, as "a"/"bc" and "ab"/"c" both give "abc".
   */
  public int compareRows(DiffRow o1, DiffRow o2)
  {
    // Simple lexicographic comparison
    String s1 = (o1.getSourceValue() == null ? "" : o1.getSourceValue().toString()) +
        (o1.getTargetValue() == null ? "" : o1.getTargetValue().toString());
    String s2 = (o2.getSourceValue() == null ? "" : o2.getSourceValue().toString()) +
        (o2.getTargetValue() == null ? "" : o2.getTargetValue().toString());
    return s1.compareTo(s2);
  }

    @Override
    public int compare(Object o1, Object o2)
    {
        // Any element that is not a DiffRow raises ClassCastException here.
        return compareRows((DiffRow) o1, (DiffRow) o2);
    }
}
