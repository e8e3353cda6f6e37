package t3.common.oidc;

/**
 * Holds either a left value (the failure or unfinished side) or a right value (the successful result).
 */
public abstract class Either<L, R> {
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
    public L getLeft() {
        return ((Left<L, R>)this).getLeftValue();
    }

    /**
     * Throws ClassCastException when called on a Left; check isRight first.
     */
    public R getRight() {
        return ((Right<L, R>)this).getValue();
    }
}
