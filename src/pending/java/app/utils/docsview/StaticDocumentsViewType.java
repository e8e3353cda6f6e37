/*
 * Names a StaticDocumentsView's view state with the fixed type string StaticDocumentsView and
 * keeps the view it describes.
 */
package app.utils.docsview;

import t3.utils.viewstate.AbstractViewType;

class StaticDocumentsViewType extends AbstractViewType {
    final StaticDocumentsView view;
    StaticDocumentsViewType(StaticDocumentsView v) {
        view = v;
    }

    @Override
    public String getType() {
        return "StaticDocumentsView";
    }
}
