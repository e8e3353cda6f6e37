package app.eldanex.gui;

/// Enumeration for icon sizes
public enum IconSize {
    /// Large icon size (32px)
    LARGE_ICONS(32),
    /// Small icon size (24px)
    SMALL_ICONS(24),
    /// Tiny icon size (16px)
    TINY_ICONS(16),
    /// No icons (0px)
    NO_ICONS(0);

    /**
     * Pixel size; lookups in fromInt compare against this value, so sizes must stay unique.
     */
    private final int size;

    IconSize(int size) {
        this.size = size;
    }

    /// Find an IconSize by its integer size value.
    /// If not found, returns LARGE_ICONS as a default.
    /// @param size The integer size value to look up
    /// @return The corresponding IconSize, or LARGE_ICONS if not found
    public static IconSize fromInt(int size) {
        // Linear scan over the four constants; any unknown value, including negatives, falls
        // through to LARGE_ICONS.
        for (IconSize iconSize : values()) {
            if (iconSize.size == size) {
                return iconSize;
            }
        }
        return LARGE_ICONS;
    }

    /// Load an icon size, ignoring the TINY_ICONS option and defaulting to LARGE_ICONS instead.
    /// @param iconSizeIndex The integer size value of the icon size to load
    /// @return The corresponding IconSize, or LARGE_ICONS if found to be TINY_ICONS
    public static IconSize loadSizeIgnoring_16px(int iconSizeIndex) {
        // Both 16 and unknown values end up as LARGE_ICONS here, e.g. 16 gives 32 and 24 stays 24.
        IconSize iconSize = fromInt(iconSizeIndex);
        return (iconSize == IconSize.TINY_ICONS) ? IconSize.LARGE_ICONS : iconSize;
    }

    /// Get the integer size value of this IconSize.
    public int getSize() {
        return size;
    }
}
