/*
 * Pairs a string key with a JFace StyledString value for display.
 */
package eldanex.compare.row;

import org.eclipse.jface.viewers.StyledString;

public class KeyValueRow
{
  private String key;
  private StyledString value;

  public KeyValueRow(String key, StyledString value)
  {
    this.key = key;
    this.value = value;
  }

  /**
   * Wraps plain text in a StyledString that has no style ranges.
   */
  public KeyValueRow(String key, String value)
  {
    this(key, new StyledString(value));
  }

  public String getKey()
  {
    return key;
  }

  public void setKey(String key)
  {
    this.key = key;
  }

  public StyledString getValue()
  {
    return value;
  }

  public void setValue(StyledString value)
  {
    this.value = value;
  }

  @Override
public String toString()
  {
    // The value part comes from StyledString's own toString.
    return "KeyValueRow{key='" + key + '\'' +
        ", value='" + value + '\'' +
        '}';
  }
}
