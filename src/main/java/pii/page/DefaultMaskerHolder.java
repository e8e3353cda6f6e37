package pii.page;

import app.query.masking.Masker;

/** Holder for a shared masker constant. */
final class DefaultMaskerHolder {
    /**
     * The class cannot be instantiated; it only holds the constant.
     */
    private DefaultMaskerHolder() {
    }

    /** Masker created from the default masker factory. */
    static final Masker INSTANCE = PiiPageMasker.create(PiiPageMasker::defaultMasker);
}
