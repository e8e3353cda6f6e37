/*
 * Each constant carries one text, which serves as both its category name and its display string.
 * PathNode.getName and PathNode.getDisplayString therefore return the same text for every node
 * keyed by one of these constants.
 */
package t3.utils.gui.preferences.model;

/**
 * The pages of the preferences dialog; a caller names one to open the dialog on it.
 */
public enum ConfiguredPreferenceDialog implements NodeKey {
    PROFILE_AND_LICENSE("Profile and License"),
    APPEARANCE_AND_BEHAVIOR("Appearance & Behavior"),
    APPEARANCE("Appearance"),
    BEHAVIOR("Behavior"),
    NOTIFICATIONS("Notifications"),
    COLORS("Colors"),
    JSON_VIEW_EDITORS("JSON View & Editors"),
    TABLE_VIEW("Table View"),
    TREE_VIEW("Tree View"),
    TOOLS("Tools"),
    INTELLISHELL("IntelliShell"),
    EXTERNAL_TOOLS("External Tools"),
    AIHELPER("AI Helper"),
    MONGODB_TOOLS("MongoDB Tools"),
    JDBC_DRIVERS("JDBC Drivers"),
    MCP("MCP Server"),
    AUTHENTICATION_MANAGER("Authentication Manager"),
    TEAM_SHARING("Team Sharing"),
    COLLECTION_HISTORY("Collection History"),
    BACKGROUND_OPERATIONS("Background Operations"),
    KEYMAP("Keymap"),
    ONLINE("Online"),
    ADVANCED_SETTINGS("Advanced Settings"),
    NETWORK("Network"),
    SECURITY("Security"),
    LEGACY_UUID("Legacy UUID"),
    SSH("SSH");

    /**
     * Shown to the user as it stands, for example "Appearance & Behavior", with no translation
     * step in between.
     */
    private final String categoryName;

    ConfiguredPreferenceDialog(String categoryName) {
        this.categoryName = categoryName;
    }

    @Override
    public String getCategoryName() {
        return categoryName;
    }

    /**
     * Returns the same text as getCategoryName, so the tree label and the category name cannot
     * differ.
     */
    @Override
    public String getDisplayString() {
        return categoryName;
    }
}
