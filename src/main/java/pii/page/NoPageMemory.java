package pii.page;

/** Default memory that keeps each page self-contained. */
class NoPageMemory implements PageMemory {
    /** Never hides everything. */
    @Override
    public boolean hidesEverything() {
        return false;
    }

    /** Ignores the page instead of retaining it. */
    @Override
    public boolean remembers(ScanPage page) {
        // Returning false means the page is masked on its own and nothing is carried to later
        // pages.
        return false;
    }

    @Override
    public String toString() {
        return "PageMemory.NONE";
    }
}
