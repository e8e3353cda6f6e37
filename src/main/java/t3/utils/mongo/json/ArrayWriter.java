/*
 * Writes an array node as bracketed, comma-separated elements, optionally preceded by a label.
 * Each element is handed back to the parent DocumentJsonWriter, so that the parent's node
 * dispatch, layout and offset recording apply inside arrays too.
 */
package t3.utils.mongo.json;

import app.utils.IncompatibleMessages;
import t3.utils.document.DocumentElement;
import t3.utils.document.DocumentNode;
import t3.utils.mongo.json.template.ArrayFieldNameMode;

/**
 * Writes a DocumentElement as "[ ... ]", optionally preceded by its name or full path. The
 * elements are written without their index names unless the array field name mode includes them.
 */
class ArrayWriter extends NestedValueWriter {

    private final ArrayFieldNameMode nameMode;

    ArrayWriter(DocumentJsonWriter parent, ArrayFieldNameMode nameMode) {
        super(parent);
        this.nameMode = nameMode;
    }

    @Override
    public void write(Object value, StringBuilder buf, IncompatibleMessages fieldMode) {
        DocumentElement array = (DocumentElement) value;

        // With FIELD_WITH_FULL_PATHNAME the path is the label, and being a String it is quoted by
        // the parent as a name. With NONE the node's own name is the label unless the node is
        // unnamed. With FIELD_VALUE_ONLY no label is written.
        if (IncompatibleMessages.FIELD_WITH_FULL_PATHNAME == fieldMode) {
            parent.write(array.getPath(), buf, IncompatibleMessages.NONE);
            append(buf, " : ");
        } else if (IncompatibleMessages.NONE == fieldMode && !array.isUnnamed()) {
            parent.write(array.getName(), buf, fieldMode);
            append(buf, " : ");
        }

        // With FIELD_VALUE_ONLY the elements lose their index names, so an element named "0"
        // holding 5 is written as just 5.
        IncompatibleMessages elementMode = nameMode.shouldUseArrayFieldNames()
                ? IncompatibleMessages.NONE : IncompatibleMessages.FIELD_VALUE_ONLY;
        append(buf, "[ ");
        // The separator goes before every element after the first, so an empty array gets only the
        // opening and closing tokens.
        int i = 0;
        for (DocumentNode element : array.getChildren()) {
            if (i > 0) {
                append(buf, ", ");
            }
            parent.write(element, buf, elementMode);
            ++i;
        }
        append(buf, " ]");
    }
}
