/*
 * A destination for exported documents, driven by open, writeDocument per document, finish, then
 * close. By default finish does nothing and getWarning returns null.
 */
package t3.utils.export.task.sink;

import t3.utils.document.DocumentAttribute;

public interface Sink {

    void open();

    void writeDocument(DocumentAttribute document, RowProgressListener progressListener);

    default void finish(RowProgressListener progressListener) {}

    void close();

    default String getWarning() {return null;}

}
