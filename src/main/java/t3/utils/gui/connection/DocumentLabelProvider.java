/*
 * Label provider that shows a DocumentNode by its name, passed through the shared text escaper,
 * and shows any other element with an empty label.
 */
package t3.utils.gui.connection;

import app.utils.docsview.BaseLabelProvider;
import t3.utils.document.DocumentNode;
import t3.utils.text.Escapers;

/**
 * Provides the label shown in the treeviewer
 */
class DocumentLabelProvider extends BaseLabelProvider {

    final FieldChooserDialog owner;

    DocumentLabelProvider(FieldChooserDialog owner) {
        this.owner = owner;
    }

    @Override
    public String getText(Object element) {
        // Elements that are not nodes fall through to an empty string rather than their toString.
        if (element instanceof DocumentNode) {
            String text = ((DocumentNode) element).getName();
            return Escapers.escaper
                    .escape(text);
        }

        return "";
    }
}
