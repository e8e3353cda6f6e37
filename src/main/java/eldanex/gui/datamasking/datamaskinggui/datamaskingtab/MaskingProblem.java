package eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

/** One problem that keeps a masking unit from running: a title and what to fix. */
public record MaskingProblem(String title, String message) {
}
