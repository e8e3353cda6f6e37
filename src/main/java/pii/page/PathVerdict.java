package pii.page;

import app.query.masking.FieldCategory;

/** Category verdict for one scanned path. */
final class PathVerdict {
    /**
     * This stays null until the first merge.
     */
    private FieldCategory strongest;
    private boolean generic;

    /** Keeps the stronger of the current and the given category. */
    void mergeVerdict(FieldCategory category) {
        strongest = FieldCategory.stronger(strongest, category);
    }

    /** Marks the path as generic; this overrides any category. */
    void markGeneric() {
        generic = true;
    }

    /** True when a category has been merged. */
    boolean hasVerdict() {
        return strongest != null;
    }

    /** True once the path was marked generic. */
    boolean isGeneric() {
        return generic;
    }

    /** GENERIC when marked generic, else the strongest merged category. */
    FieldCategory verdict() {
        // Generic wins even over a merged category. The result is null when neither was set.
        return generic ? FieldCategory.GENERIC : strongest;
    }

    @Override
    public String toString() {
        return "PathVerdict";
    }
}
