package t3.utils.mongo.json;

/**
 * Writes a value that holds other values. Its structural text ("{ ", ", ", " : ", " }" and the
 * array brackets) goes through the parent layout, which turns it into the line breaks, indents
 * and separators of the output form; the nested values are handed back to the parent.
 */
abstract class NestedValueWriter extends ValueWriter {

    protected final DocumentJsonWriter parent;

    NestedValueWriter(DocumentJsonWriter parent) {
        this.parent = parent;
    }

    /**
     * Every structural token of this writer goes through the parent's layout instead of straight
     * into the buffer.
     */
    @Override
    protected void append(StringBuilder buf, String text) {
        parent.appendToken(buf, text);
    }
}
