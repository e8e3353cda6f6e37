package app.utils.docsview;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;

import t3.utils.menu.MenuStyle;
import t3.utils.menu.popup.MenuBase;

class DocumentMenu extends MenuBase {
    final JsonDocsView owner;

    DocumentMenu(JsonDocsView view, Composite parent, int style, MenuStyle mstyle, int flags) {
        super(parent, style, mstyle, flags);
        owner = view;
    }

    @Override
    protected Menu adjustMenu(Menu menu) {
        return menu;
    }
}
