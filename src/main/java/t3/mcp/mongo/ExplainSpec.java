package t3.mcp.mongo;

import org.bson.Document;

import t3.utils.explain.ExplainVerbosity;

/**
 * A find query to explain, with the verbosity of the plan. Build one with {@link #of(Document)}.
 */
public record ExplainSpec(Document filter, Document projection, Document sort, ExplainVerbosity verbosity) {

    /**
     * The filter is fixed here; sort, projection and verbosity are optional setters that return
     * the same Builder for chaining.
     */
    public static Builder of(Document filter) {
        return new Builder(new ExplainSpecBuilder(filter));
    }

    /** Fluent front of {@link ExplainSpecBuilder} with short setter names. */
    public static final class Builder {
        private final ExplainSpecBuilder builder;

        /**
         * Private, so a Builder can only be had from of(Document).
         */
        private Builder(ExplainSpecBuilder builder) {
            this.builder = builder;
        }

        public Builder sort(Document sort) {
            builder.setSort(sort);
            return this;
        }

        public Builder projection(Document projection) {
            builder.setProjection(projection);
            return this;
        }

        public Builder verbosity(ExplainVerbosity verbosity) {
            builder.setVerbosity(verbosity);
            return this;
        }

        public ExplainSpec build() {
            return builder.build();
        }
    }
}
