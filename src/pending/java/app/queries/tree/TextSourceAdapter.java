/*
 * Presents an EditorSource as an EditorView by forwarding its read-only state and text. The owning
 * Session is stored alongside it but is not used by these methods.
 */
package app.queries.tree;

import t3.utils.gui.EditorSource;

class TextSourceAdapter implements EditorView {
    final EditorSource source;
    final Session owner;

    TextSourceAdapter(Session owner, EditorSource source) {
        this.owner = owner;
        this.source = source;
    }

    @Override public boolean isReadOnly() {
        return source.isReadOnly();
    }

    @Override public String getText() {
        return source.getText();
    }
}
