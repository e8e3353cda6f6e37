package t3.common.oidc;

/**
 * Failure side of Either; the value can be any object.
 */
public final class Left extends Either {

    private final Object left;

    public Left(Object left) {
        this.left = left;
    }

    public Object getLeftValue() {
        return left;
    }

}
