/*
 * Holds a read-only status fixed at construction. isReadOnly reports the readOnly flag and
 * isAvailable reports the hidesValues flag, and neither changes afterwards.
 */
package app.utils.docsview;

class ReadOnlyStatusImpl
implements ReadOnlyStatus {
    final boolean readOnly;
    final boolean hidesValues;
    final CollectionFeatures owner;

    ReadOnlyStatusImpl(CollectionFeatures owner, boolean readOnly, boolean hidesValues) {
        this.owner = owner;
        this.readOnly = readOnly;
        this.hidesValues = hidesValues;
    }

    @Override
    public boolean isReadOnly() {
        return this.readOnly;
    }

    @Override
    public boolean isAvailable() {
        return this.hidesValues;
    }
}
