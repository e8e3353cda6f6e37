package t3.utils.export.output;

import t3.utils.export.HandlerEntry;

/**
 * Where a unit of an export writes its output: the file (its folder and name).
 */
public record OutputSettings(HandlerEntry getTarget) {
}
