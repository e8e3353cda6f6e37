/*
 * Asks for a view name in a text input dialog, proposing one and validating input against the
 * default and current names.
 */
package t3.tasks.ui;

import java.util.Optional;
import java.util.function.Supplier;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Control;

import app.lens.ViewNameValidator;
import t3.utils.gui.connection.TextInputDialog;

@FunctionalInterface
interface NameProvider {

    /**
     * Returns the entered text, or an empty Optional when the dialog does not end with OK.
     */
    Optional<String> ask(String defaultName);

    static NameProvider forControl(Control control) {
        // No current name, so the suggestion is always defaultName plus "_view".
        return create(control, () -> null);
    }

    static NameProvider create(Control control, Supplier<String> currentNameSupplier) {
        return defaultName -> {
            String currentName = currentNameSupplier.get();
            TextInputDialog dialog = new TextInputDialog(
                control.getShell(),
                "Save as View on Remote Server",
                "Enter view name:",
                suggestName(defaultName, currentName),
                text -> ViewNameValidator.validateAgainst(text, defaultName, currentName).orElse(null));

            if (dialog.open() == Window.OK) {
                return Optional.of(dialog.getValue());
            }

            return Optional.empty();
        };
    }

    static String suggestName(String defaultName, String currentName) {
        // Example: current "sales" gives "sales_copy"; a null or blank current name with default
        // "orders" gives "orders_view".
        if (currentName != null && !currentName.isBlank()) {
            return currentName + "_copy";
        }
        return defaultName + "_view";
    }
}
