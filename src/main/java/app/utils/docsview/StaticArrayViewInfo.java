/*
 * A ViewInfo whose type is "StaticArrayView"; it keeps the ActionHandler it was created with.
 */
package app.utils.docsview;

import t3.utils.ap.ViewInfo;

class StaticArrayViewInfo extends ViewInfo {

    final ActionHandler view;

    StaticArrayViewInfo(ActionHandler view) {
        super();
        this.view = view;
    }

    @Override
    public String getType() {
        return "StaticArrayView";
    }

}
