/*
 * Builds the messages shown when a copy or export query can't be saved on 3T Lens, filling each
 * reason with the kind's noun and the sort warning with its verb.
 */
package app.lens;

enum ExportKind {

    /**
     * Each constant pairs a noun for the reasons with a verb for the sort warning, e.g. COPY gives
     * "The sort isn't applied; 3T Lens inserts the documents in natural order".
     */
    COPY("copy", "inserts"),
    EXPORT("export", "writes");

    private final String noun;
    private final String verb;

    ExportKind(String noun, String verb) {
        this.noun = noun;
        this.verb = verb;
    }

    String skipReason() {
        return "3T Lens can't skip documents, so this query " + noun + " can't be saved there. "
                + "Remove the skip.";
    }

    String limitReason() {
        return "3T Lens can't limit the documents, so this query " + noun + " can't be saved there. "
                + "Remove the limit.";
    }

    String collationReason() {
        return "3T Lens can't apply a collation, so this query " + noun + " can't be saved there. "
                + "Remove the collation.";
    }

    String sortWarning() {
        return "The sort isn't applied; 3T Lens " + verb + " the documents in natural order";
    }
}
