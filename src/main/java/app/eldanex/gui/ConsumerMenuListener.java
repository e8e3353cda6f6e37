/*
 * Adapts a Consumer to MenuPopulator: populate hands the given menu to the consumer supplied at
 * construction, which does the filling.
 */
package app.eldanex.gui;

import java.util.function.Consumer;

import org.eclipse.swt.widgets.Menu;

class ConsumerMenuListener implements MenuPopulator {
    private final Consumer menuConsumer;

    public ConsumerMenuListener(Consumer menuConsumer) {
        this.menuConsumer = menuConsumer;
    }

    @Override public void populate(Menu menu) {
        menuConsumer.accept(menu);
    }
}
