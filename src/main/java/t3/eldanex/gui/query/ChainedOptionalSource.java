/*
 * Pairs a primary name selector with a fallback supplier. Once the primary reports a change its
 * selection wins; otherwise a present fallback value is used, with the primary as last resort.
 * setSelection reaches the primary only while the fallback is empty.
 */
package t3.eldanex.gui.query;

import java.util.Optional;
import java.util.function.Supplier;

import t3.tasks.ui.NameSelector;

final class ChainedOptionalSource implements NameSelector {
    private final NameSelector primary;
    private final Supplier<Optional<String>> fallback;

    ChainedOptionalSource(final NameSelector primary, final Supplier<Optional<String>> fallback) {
        this.primary = primary;
        this.fallback = fallback;
    }

    @Override
    public Optional<String> getSelection() {
        if (primary.hasChanged()) {
            return primary.getSelection();
        }

        Optional<String> value = fallback.get();
        return value.isPresent() ? value : primary.getSelection();
    }

    @Override
    public void setSelection(String name) {
        if (fallback.get().isEmpty()) {
            primary.setSelection(name);
        }
    }

    @Override
    public boolean hasChanged() {
        return primary.hasChanged();
    }
}
