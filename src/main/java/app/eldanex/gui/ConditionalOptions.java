package app.eldanex.gui;

import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

/**
 * A change to a menu state that applies only while its condition holds when the state is set.
 */
record ConditionalOptions(BooleanSupplier condition, UnaryOperator<ToggleOptions> modifier) {
}
