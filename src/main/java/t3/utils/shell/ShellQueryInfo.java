/*
 * A QueryRedirect that also keeps a raw pipeline list and an options Document, both stored as
 * passed; only code in this package can create one, and toString shows all four values.
 */
package t3.utils.shell;

import java.util.List;

import org.bson.Document;

public class ShellQueryInfo extends QueryRedirect {
    private final List pipeline;
    private final Document options;

    ShellQueryInfo(String database, String collection, List pipeline, Document options) {
        super(database, collection);
        this.pipeline = pipeline;
        this.options = options;
    }

    public List getPipeline() {
        return pipeline;
    }

    public Document getOptions() {
        return options;
    }

    @Override
    public String toString() {
        return "ShellQueryInfo{" +
                "database='" + getDatabase() + '\'' +
                ", collection='" + getCollection() + '\'' +
                ", pipeline=" + pipeline +
                ", options=" + options +
                '}';
    }
}
