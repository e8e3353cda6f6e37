/*
 * Collects the optional parts of an explain request around a required filter and produces an
 * ExplainSpec. Projection and sort stay null unless they are set.
 */
package t3.mcp.mongo;

import java.util.Objects;

import org.bson.Document;

public final class ExplainSpecBuilder {

    private final Document filter;

    private Document projection;

    private Document sort;

    /**
     * Unless setVerbosity is called, explains run at execution-stats verbosity.
     */
    private t3.utils.explain.ExplainVerbosity verbosity = t3.utils.explain.ExplainVerbosity.EXECUTION_STATS;

    ExplainSpecBuilder(final Document filter) {
        // Only the filter is checked at construction. The setters return this, so calls can be
        // chained before build().
        this.filter = Objects.requireNonNull(filter, "filter must not be null");
    }

    public ExplainSpecBuilder setProjection(final Document projection) {
        this.projection = projection;
        return this;
    }

    public ExplainSpecBuilder setSort(final Document sort) {
        this.sort = sort;
        return this;
    }

    public ExplainSpecBuilder setVerbosity(final t3.utils.explain.ExplainVerbosity verbosity) {
        this.verbosity = Objects.requireNonNull(verbosity, "verbosity must not be null");
        return this;
    }

    public ExplainSpec build() {
        return new ExplainSpec(this.filter, this.projection, this.sort, this.verbosity);
    }
}
