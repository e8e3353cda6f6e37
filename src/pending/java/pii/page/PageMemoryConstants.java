package pii.page;

import app.query.masking.Masker;

/** Holder for a shared masker constant. */
final class PageMemoryConstants {
    /**
     * The class cannot be instantiated; it only holds the constant.
     */
    private PageMemoryConstants() {
    }

    /** Masker created from the default masker factory. */
    static final Masker NO_PAGE_MEMORY = PiiPageMasker.create(PiiPageMasker::defaultMasker);
}
