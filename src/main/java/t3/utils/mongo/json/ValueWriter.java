package t3.utils.mongo.json;

import java.util.function.Function;

import app.utils.IncompatibleMessages;

/**
 * Writes one value, of the type it is registered for, as JSON text. A writer may mark the part
 * of its output that is the value itself with openWrap and closeWrap; the layout then records
 * exactly that span as the value's range, instead of everything the writer appended.
 */
abstract class ValueWriter {

    /**
     * Set by the layout that registers this writer.
     */
    DocumentJsonWriter layout;

    public abstract void write(Object value, StringBuilder buf, IncompatibleMessages fieldMode);

    /**
     * Plain writers append the text unchanged; nested writers override this to pass structural
     * text through the layout.
     */
    protected void append(StringBuilder buf, String text) {
        buf.append(text);
    }

    protected void openWrap() {
        // Until a layout is set, the marks are dropped and no range is recorded for the value.
        if (layout != null) {
            layout.markValueStart();
        }
    }

    protected void closeWrap() {
        if (layout != null) {
            layout.markValueEnd();
        }
    }

    /**
     * A writer that appends the given rendering of the value.
     */
    static ValueWriter of(Function<Object, String> render) {
        return new ValueWriter() {
            @Override
            public void write(Object value, StringBuilder buf, IncompatibleMessages fieldMode) {
                // The whole rendering is one append, so for such a writer the value's range is
                // everything it wrote.
                append(buf, render.apply(value));
            }
        };
    }
}
