/*
 * Receives the total row count, and advances by a given count, with nextRow advancing by one.
 */
package t3.utils.export.task.sink;

public interface RowProgressListener {

    default void nextRow() {
        skipRows(1);
    }

    void skipRows(int count);

    void setRowCount(int count);

}
