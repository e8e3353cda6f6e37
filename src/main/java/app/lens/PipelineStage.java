package app.lens;

/**
 * One included stage of an aggregation as the editor shows it: its number in the stage list, its
 * operator (e.g. "$match") and the text of its body.
 */
public record PipelineStage(int number, String operator, String body) {
}
