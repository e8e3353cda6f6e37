/*
 * Left side of Either; Either.getLeft casts to this type and reads the stored value.
 */
package t3.common.oidc;

public final class Left<L, R> extends Either<L, R> {

    private final L left;

    public Left(L left) {
        this.left = left;
    }

    public L getLeftValue() {
        return left;
    }

}
