/*
 * Right side of Either; Either.getRight casts to this type and returns the stored value.
 */
package t3.common.oidc;

public final class Right<L, R> extends Either<L, R> {

    private final R value;

    public Right(R value) {
        this.value = value;
    }

    public R getValue() {
        return value;
    }

}
