package t3.utils.export.fields;

/**
 * A field written as a column (CSV, Excel, SQL); a dotted name reaches into embedded documents.
 */
public final class ExportField {

    private final String name;

    public ExportField(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        // Fields are equal by name alone, so a set or map keeps one field per dotted name.
        return o instanceof ExportField other && name.equals(other.name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
