/*
 * A ConnectionSource that has no connections: it returns an empty immutable list and an empty
 * source name.
 */
package app.utils.connman;

import java.util.Collections;
import java.util.List;

class EmptyConnectionSource implements ConnectionSource {

    @SuppressWarnings("unchecked")
    @Override
    public List getConnections() {
        return Collections.emptyList();
    }

    @Override
    public String getSourceName() {
        return "";
    }

}
