package t3.eldanex.gui.chatGPT.context;

import java.util.Map;
import java.util.function.Function;

/** One optional value to restore from a saved state: its key, its parser and the message logged when parsing fails. */
record RestoreSpec(String key, Function<Map<String, Object>, ?> parser, String errorMessage) {
}
