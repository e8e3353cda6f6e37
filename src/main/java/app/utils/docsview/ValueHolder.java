package app.utils.docsview;

/**
 * Wraps a value with its own empty flag, so a held null differs from having no value. The public
 * constructor marks the holder filled even for null, while emptyInstance gives one marked empty.
 */
class ValueHolder {
    private Object heldValue;
    boolean empty;

    public ValueHolder(Object heldValue) {
        this.heldValue = heldValue;
        this.empty = false;
    }

    private ValueHolder() {
        this.heldValue = null;
        this.empty = true;
    }

    public Object getValue() {
        return this.heldValue;
    }

    public boolean isEmpty() {
        return this.empty;
    }

    public static ValueHolder emptyInstance() {
        return new ValueHolder();
    }
}
