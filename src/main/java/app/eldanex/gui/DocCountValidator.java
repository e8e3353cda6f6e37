/*
 * Checks a typed document count: one method returns an error message or null, and the other
 * returns the positive count or empty.
 */
package app.eldanex.gui;

import java.util.OptionalInt;

final class DocCountValidator
{
  private DocCountValidator()
  {
  }

  /**
   * Returns null when the text is valid; "0" or "-2" gives the at-least-one message, while "abc"
   * or null text gives "Invalid input".
   */
  static String validateDocCount(final String text)
  {
    try
    {
      final int i = Integer.parseInt(text);
      if(i<=0)
      {
        return "At least 1 document needs to be loaded";
      }
    }
    catch(final NumberFormatException ignored)
    {
      return "Invalid input";
    }

    return null;
  }

  static OptionalInt parseDocCount(final String text)
  {
    try
    {
      final int i = Integer.parseInt(text);
      return i>0? OptionalInt.of(i): OptionalInt.empty();
    }
    catch(final NumberFormatException ignored)
    {
      return OptionalInt.empty();
    }
  }
}
