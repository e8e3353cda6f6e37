/*
 * Maps icon keys to image paths for the dark theme. The inherited populateIconPaths fills
 * iconPaths with the base mappings first, then this override rewrites the thirteen toggled keys to
 * "-toggled-color" files. Each of those paths is built from getIconDirectory, so the dark
 * directory prefixes it.
 */
package t3.utils.gui.icons;

/**
 * Dark variant of the IconTheme. Same toggled keys as the light theme, but mapped to the
 * "-toggled-color" images under the dark directory.
 */
public class DarkIconTheme extends IconTheme {

    @Override
    protected void populateIconPaths() {
        // The base mappings are loaded first so that the toggled entries written below land after
        // them and take their place for those keys.
        super.populateIconPaths();

        // Override the "toggled" icons
        this.iconPaths.put(IconKey.CurrOpDocumentAttributeGToggled, getIconDirectory() + "16x16/Document-attribute-g-toggled-color.png");
        this.iconPaths.put(IconKey.CurrOpDocumentAttributeIToggled, getIconDirectory() + "16x16/Document-attribute-i-toggled-color.png");
        this.iconPaths.put(IconKey.CurrOpDocumentAttributeKToggled, getIconDirectory() + "16x16/Document-attribute-k-toggled-color.png");
        this.iconPaths.put(IconKey.CurrOpDocumentAttributeNToggled, getIconDirectory() + "16x16/Document-attribute-n-toggled-color.png");
        this.iconPaths.put(IconKey.CurrOpDocumentAttributeQToggled, getIconDirectory() + "16x16/Document-attribute-q-toggled-color.png");
        this.iconPaths.put(IconKey.CurrOpDocumentAttributeRToggled, getIconDirectory() + "16x16/Document-attribute-r-toggled-color.png");
        this.iconPaths.put(IconKey.CurrOpDocumentAttributeUToggled, getIconDirectory() + "16x16/Document-attribute-u-toggled-color.png");

        // For example, DocumentToggled resolves to
        // "t3/utils/Icons8/dark/16x16/Document-toggled-color.png": the directory prefix is joined
        // directly to the relative name.
        this.iconPaths.put(IconKey.DocumentToggled, getIconDirectory() + "16x16/Document-toggled-color.png");
        this.iconPaths.put(IconKey.DocumentsToggled, getIconDirectory() + "16x16/Documents-toggled-color.png");
        this.iconPaths.put(IconKey.IncludeMappingToggled, getIconDirectory() + "16x16/Include-mapping-toggled-color.png");
        this.iconPaths.put(IconKey.LinkToggled, getIconDirectory() + "16x16/Link-toggled-color.png");
        this.iconPaths.put(IconKey.RawShellModeToggled, getIconDirectory() + "16x16/Raw-shell-toggled-color.png");
        this.iconPaths.put(IconKey.RetainTabsToggled, getIconDirectory() + "16x16/Show-tabs-toggled-color.png");
    }

    @Override
    protected String getIconDirectory() {
        // The trailing slash is needed because the relative names are appended with no separator
        // of their own.
        return "t3/utils/Icons8/dark/";
    }

}
