package app.utils.connman.mongodb;

import java.util.Iterator;

/**
 * Splits the uri into parameters from the current position onward; remove() does nothing.
 */
class QueryParamIterator implements Iterator {
    int position;
    final QueryIterable iterable;

    QueryParamIterator(QueryIterable iterable) {
        this.iterable = iterable;
        this.position = 0;
    }

    @Override
    public boolean hasNext() {
        return this.position < this.iterable.connectionString.query.length();
    }

    /**
     * Reads up to the next '&' or ';' and consumes the separator. Example: on "a=1&amp;b;c" the
     * first call returns "a=1&b" and the second returns "c". Separators next to each other give
     * empty strings.
     */
    public String nextParam() {
        StringBuilder param = new StringBuilder();

        while(this.position < iterable.connectionString.query.length()) {
            // An escaped "&amp;" stands for a literal '&' inside the parameter.
            if (!this.iterable.connectionString.query.substring(this.position).startsWith("&amp;")) {
                if (this.iterable.connectionString.query.charAt(this.position) != '&' && this.iterable.connectionString.query.charAt(this.position) != ';') {
                    param.append(this.iterable.connectionString.query.charAt(this.position));
                    ++this.position;
                } else {
                    ++this.position;
                    break;
                }
            } else {
                param.append('&');
                this.position += "&amp;".length();
            }
        }

        return param.toString();
    }

    @Override
    public void remove() {
    }

    @Override
    public Object next() {
        return this.nextParam();
    }
}
