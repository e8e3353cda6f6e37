package app.scan.condition;

import java.util.Objects;
import java.util.function.BooleanSupplier;

import app.utils.connman.MongoServerConnection;

/**
 * A {@link Condition} backed by a flag read from a supplier at evaluation time; the connection
 * itself is not inspected.
 */
public final class FlagCondition implements Condition {

    private final BooleanSupplier flag;

    public FlagCondition(BooleanSupplier flag) {
        this.flag = Objects.requireNonNull(flag, "flag");
    }

    /**
     * The connection argument is ignored and may be null; the supplier is read on every call, so
     * the answer can change between calls.
     */
    @Override
    public boolean accepts(MongoServerConnection connection) {
        return flag.getAsBoolean();
    }
}
