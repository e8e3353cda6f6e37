/*
 * Maps icon keys to image paths for the light theme. populateIconPaths first takes the base
 * mappings from the superclass, then replaces the thirteen toggled keys with "-color" files. Each
 * replaced path starts with the light directory returned by getIconDirectory. The toggled keys are
 * the same ones the dark theme overrides, so both themes cover an identical set of toggled keys.
 */
package t3.utils.gui.icons;

/**
 * Light variant of the IconTheme. It keeps every base mapping and re-points only the "toggled"
 * keys to the "-color" images, resolved under the light icon directory.
 */
public class LightIconTheme extends IconTheme {

    @Override
    protected void populateIconPaths() {
        // Calling super first keeps every base entry and lets the lines below overwrite only the
        // toggled ones.
        super.populateIconPaths();

        // Override the "toggled" icons
        this.iconPaths.put(IconKey.CurrOpDocumentAttributeGToggled, getIconDirectory() + "16x16/Document-attribute-g-color.png");
        this.iconPaths.put(IconKey.CurrOpDocumentAttributeIToggled, getIconDirectory() + "16x16/Document-attribute-i-color.png");
        this.iconPaths.put(IconKey.CurrOpDocumentAttributeKToggled, getIconDirectory() + "16x16/Document-attribute-k-color.png");
        this.iconPaths.put(IconKey.CurrOpDocumentAttributeNToggled, getIconDirectory() + "16x16/Document-attribute-n-color.png");
        this.iconPaths.put(IconKey.CurrOpDocumentAttributeQToggled, getIconDirectory() + "16x16/Document-attribute-q-color.png");
        this.iconPaths.put(IconKey.CurrOpDocumentAttributeRToggled, getIconDirectory() + "16x16/Document-attribute-r-color.png");
        this.iconPaths.put(IconKey.CurrOpDocumentAttributeUToggled, getIconDirectory() + "16x16/Document-attribute-u-color.png");

        // For example, DocumentToggled becomes "t3/utils/Icons8/light/16x16/Document-color.png".
        this.iconPaths.put(IconKey.DocumentToggled, getIconDirectory() + "16x16/Document-color.png");
        this.iconPaths.put(IconKey.DocumentsToggled, getIconDirectory() + "16x16/Documents-color.png");
        this.iconPaths.put(IconKey.IncludeMappingToggled, getIconDirectory() + "16x16/Include-mapping-color.png");
        this.iconPaths.put(IconKey.LinkToggled, getIconDirectory() + "16x16/Link-color.png");
        this.iconPaths.put(IconKey.RawShellModeToggled, getIconDirectory() + "16x16/Raw-shell-color.png");
        this.iconPaths.put(IconKey.RetainTabsToggled, getIconDirectory() + "16x16/Show-tabs-color.png");
    }

    @Override
    protected String getIconDirectory() {
        // Keep the trailing slash, because the relative names above are appended to it directly.
        return "t3/utils/Icons8/light/";
    }

}
