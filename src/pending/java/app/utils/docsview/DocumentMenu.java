package app.utils.docsview;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;

import t3.utils.editor.EditorLanguage;
import t3.utils.editor.widgets.CodeEditor;

class DocumentMenu extends CodeEditor {
    final JsonDocsView owner;

    DocumentMenu(JsonDocsView view, Composite parent, int style, EditorLanguage mstyle, int flags) {
        super(parent, style, mstyle, flags);
        owner = view;
    }

    @Override
    protected Menu adjustMenu(Menu menu) {
        return menu;
    }
}
