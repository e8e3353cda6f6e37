package t3.common.oidc;

/**
 * Success side of Either; the value can be any object.
 */
public final class Right extends Either {

    private final Object value;

    public Right(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

}
