/*
 * Collects the optional parts of a find request around a required filter and produces a QuerySpec.
 * Projection and sort may stay null, while pagination and timeout always hold a value because
 * their setters reject null.
 */
package t3.mcp.mongo;

import java.util.Objects;

import org.bson.Document;

public final class FindSpecBuilder {

    private final Document filter;

    private Document projection;

    private Document sort;

    private Pagination pagination = Pagination.defaults();

    /**
     * The 30 is read back through seconds(), which queryDocuments passes to the cursor as its
     * maximum execution time.
     */
    private Timeout timeout = new Timeout(30);

    FindSpecBuilder(final Document filter) {
        // The setters return this, so calls can be chained before build().
        this.filter = Objects.requireNonNull(filter, "filter must not be null");
    }

    public FindSpecBuilder setProjection(final Document projection) {
        this.projection = projection;
        return this;
    }

    public FindSpecBuilder setSort(final Document sort) {
        this.sort = sort;
        return this;
    }

    public FindSpecBuilder setPagination(final Pagination pagination) {
        this.pagination = Objects.requireNonNull(pagination, "pagination must not be null");
        return this;
    }

    public FindSpecBuilder setTimeout(final Timeout timeout) {
        this.timeout = Objects.requireNonNull(timeout, "timeout must not be null");
        return this;
    }

    public QuerySpec build() {
        return new QuerySpec(this.filter, this.projection, this.sort, this.pagination, this.timeout);
    }
}
