/*
 * A mutable holder of three counts, each starting at zero.
 */
package app.utils.docsview;

public final class DocumentCounts {

    public int primaryCount = 0;
    public int secondaryCount = 0;
    public int tertiaryCount = 0;
}
