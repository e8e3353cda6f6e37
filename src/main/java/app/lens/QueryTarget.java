/*
 * Three parts of a query task, each with the lowercase label used for it.
 */
package app.lens;

enum QueryTarget {

    QUERY("query"),
    PROJECTION("projection"),
    PIPELINE("pipeline");

    final String label;

    QueryTarget(String label) {
        this.label = label;
    }

    String label() {
        return label;
    }
}
