package app.eldanex.gui;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import t3.utils.connlist.ColorableItem;

/**
 * One kind of annotation of a tree item (alias or note) for the Aliases / Notes menu: when it is
 * offered for the selection, how its value is read, its label and the edit (told whether a value
 * exists), remove and copy actions.
 */
record AnnotationSpec(Predicate<Object> enabledFor, Function<ColorableItem, String> valueGetter, String label,
		Consumer<Boolean> editAction, Runnable removeAction, Runnable copyAction) {
}
