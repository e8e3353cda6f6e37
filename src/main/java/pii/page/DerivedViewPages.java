/*
 * Supplies maskers for one query scope and keeps a session memory that every masker it hands out
 * shares. masker() wraps the shared masker with a supplier that builds a DerivedMemory over the
 * scope, the registry and that session state. countMasked hides fields in an attribute window
 * first from the registry's saved snapshot for the scope, then from the session snapshot.
 */
package pii.page;

import java.util.List;
import java.util.Objects;

import app.masking.QueryRequest;
import app.query.masking.Masker;
import app.query.masking.MaskerSource;
import app.query.remembered.RememberedFieldHider;
import app.query.remembered.RememberedFields;
import app.query.remembered.RememberedFieldsRegistry;
import app.query.remembered.RememberedSnapshot;
import app.query.remembered.ScanOptions;
import t3.utils.document.DocumentAttribute;

/** Scoped masking factory that carries one collection's memory across later pages. */
public final class DerivedViewPages implements MaskerSource {
    /**
     * Created once per instance and passed to every masker, so verdicts found on one page carry
     * into later ones.
     */
    private final RememberedFields memoryState;
    private final QueryRequest scope;
    private final Masker shared;
    private final RememberedFieldsRegistry registry;

    DerivedViewPages(
            QueryRequest scope,
            Masker shared,
            RememberedFieldsRegistry registry) {
        this(scope, shared, registry, ScanOptions.DEFAULT);
    }

    DerivedViewPages(
            QueryRequest scope,
            Masker shared,
            RememberedFieldsRegistry registry,
            ScanOptions policy) {
        this.memoryState = new RememberedFields(policy);
        this.scope = Objects.requireNonNull(scope, "scope");
        this.shared = Objects.requireNonNull(shared, "shared");
        this.registry = Objects.requireNonNull(registry, "registry");
    }

    /** Creates pages for the scope with the default masker and registry. */
    public static DerivedViewPages forScope(QueryRequest scope) {
        // The default uses a disabled shared masker and the default registry.
        return new DerivedViewPages(scope,
                PiiPageMasker.disabled(),
                RememberedFieldsRegistry.defaultRegistry());
    }

    /** Wraps the shared masker with this scope's memory. */
    @Override
    public Masker masker() {
        // The supplier passes the same memoryState on each call instead of building new state.
        return PiiPageMasker.withMemory(
                shared, () -> DerivedMemory.create(memoryState, scope, registry));
    }

    /** Hides fields remembered in the registry and in this session; returns the total count. */
    @Override
    public int countMasked(List<DocumentAttribute> window) {
        RememberedFieldHider hider = new RememberedFieldHider();
        // Registry fields are hidden first, then session fields, and the two counts are added
        // together.
        return hider.hide(window, resolveMemory())
                + hider.hide(window, memoryState.getSnapshot());
    }

    private RememberedSnapshot resolveMemory() {
        // When the scope has no key or no existing registry entry, the EMPTY snapshot is used and
        // the registry pass hides nothing.
        return RememberedFieldsRegistry.keyFor(scope)
                .flatMap(registry::existingFor)
                .map(RememberedFields::getSnapshot)
                .orElse(RememberedSnapshot.EMPTY);
    }

    @Override
    public String toString() {
        return "DerivedViewPages";
    }
}
