/*
 * Per-level override of whether embedded fields are expanded; null means no override, so the
 * getter falls back to the AiSettingsChecker setting and isDefault is true.
 */
package app.utils.docsview;

import t3.utils.settings.AiSettingsChecker;

class LevelState implements app.utils.XmlPersistable {
    public Boolean expandEmbeddedFields = null;

    public boolean getExpandEmbeddedFields() {
        return expandEmbeddedFields == null
                ? AiSettingsChecker.getInstance().isExpandEmbeddedFieldsByDefault()
                : expandEmbeddedFields;
    }

    public boolean isDefault() {
        return expandEmbeddedFields == null;
    }
}
