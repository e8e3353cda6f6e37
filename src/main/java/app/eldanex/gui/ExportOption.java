/*
 * Immutable holder pairing a display name with an ExportTargetMode and a selected flag; all three
 * are fixed at construction.
 */
package app.eldanex.gui;

import t3.utils.export.ExportTargetMode;

final class ExportOption {
    private final String name;
    private final ExportTargetMode format;
    private final boolean selected;

    ExportOption(String name, ExportTargetMode format, boolean selected) {
        this.name = name;
        this.format = format;
        this.selected = selected;
    }

    boolean isSelected() {
        return this.selected;
    }

    ExportTargetMode getFormat() {
        return this.format;
    }

    String getName() {
        return this.name;
    }
}
