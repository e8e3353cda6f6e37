/*
 * An edit policy that reports neither read-only nor available.
 */
package app.utils.docsview;

class DefaultEditPolicy implements ReadOnlyStatus {

    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public boolean isAvailable() {
        return false;
    }
}
