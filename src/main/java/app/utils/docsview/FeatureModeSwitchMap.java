/*
 * Lookup table, indexed by ordinal, that gives each Coverage constant a small case number: NONE 1,
 * SOME 2, ALL 3.
 */
package app.utils.docsview;

import t3.core.model.Coverage;

/**
 * Ordinal lookup table for switches over {@link Coverage}.
 */
class FeatureModeSwitchMap {
    /**
     * Sized to all Coverage values; any ordinal not assigned below reads as 0.
     */
    static final int[] $SwitchMap$t3$core$model$Coverage = new int[Coverage.values().length];

    static {
        // Each entry has its own try, so a NoSuchFieldError for one constant is ignored and the
        // other entries are still filled.
        try {
            $SwitchMap$t3$core$model$Coverage[Coverage.NONE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$t3$core$model$Coverage[Coverage.SOME.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$t3$core$model$Coverage[Coverage.ALL.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
