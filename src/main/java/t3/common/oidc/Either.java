package t3.common.oidc;

/**
 * Holds either a left value (the failure or unfinished side) or a right value (the successful result).
 */
public abstract class Either {
    /**
     * Package-private so that only this package can add variants.
     */
    Either() {
    }

    public boolean isRight() {
        return this instanceof Right;
    }

    public boolean isLeft() {
        return this instanceof Left;
    }

    /**
     * Throws ClassCastException when called on a Right; check isLeft first.
     */
    public Object getLeft() {
        return ((Left)this).getLeftValue();
    }

    /**
     * Throws ClassCastException when called on a Left; check isRight first.
     */
    public Object getRight() {
        return ((Right)this).getValue();
    }
}
