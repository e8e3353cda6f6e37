/*
 * Renders a MessageNode as its children between braces, passing the path, name and each child back
 * to the parent writer; the field mode decides the label before the brace and the mode that
 * children inherit.
 */
package t3.utils.mongo.json;

import app.utils.IncompatibleMessages;
import t3.utils.document.DocumentNode;
import t3.utils.document.MessageNode;

class DocumentWriter extends NestedValueWriter {

    DocumentWriter(DocumentJsonWriter parent) {
        super(parent);
    }

    @Override
    public void write(Object value, StringBuilder buf, IncompatibleMessages fieldMode) {
        MessageNode message = (MessageNode) value;
        
        // A path label resets the mode to NONE, so only this node gets a full path and its
        // children do not.
        if (IncompatibleMessages.FIELD_WITH_FULL_PATHNAME == fieldMode) {
            parent.write(message.getPath(), buf, IncompatibleMessages.NONE);
            append(buf, " : ");
            fieldMode = IncompatibleMessages.NONE;
        } else if (IncompatibleMessages.FIELD_VALUE_ONLY == fieldMode) {
            fieldMode = IncompatibleMessages.NONE;
        } else if (!message.isUnnamed()){
            parent.write(message.getName(), buf, fieldMode);
            append(buf, " : ");
        }
        
        append(buf, "{ ");
        
        int i = 0;
        for (DocumentNode child : message.getChildren()) {
            // The separator goes only between children: two children x and y give "{ x, y }", and
            // none give "{  }".
            if (i > 0) {
                append(buf, ", ");
            }
            parent.write(child, buf, fieldMode);
            ++i;
        }
        
        append(buf, " }");
    }

}
