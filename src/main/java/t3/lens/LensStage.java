package t3.lens;

/**
 * One included stage of an aggregation: its operator (e.g. "$match") and the text of its body.
 */
public record LensStage(String operator, String value) {
}
