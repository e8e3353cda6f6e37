package app.support.tools;

/**
 * 글자 예산을 지키며 스니펫을 자른다.
 */
final class BudgetTruncator {

    private int remaining;

    BudgetTruncator(LengthBudget handler) {
        this.remaining = handler.getLimit();
    }

    /** 스니펫을 남은 예산만큼만 돌려주고 예산에서 그 글자 수를 뺀다. 남는 것이 없으면 null. */
    String truncate(String snippet) {
        // An empty snippet is passed only while at least one character of budget is left; a
        // non-empty one must also leave room for the reserved indent.
        String fitted = snippet.isEmpty() ? emptyIfRoom() : prefix(snippet);
        if (fitted != null) {
            // Only a returned piece is charged, so a null result leaves the budget unchanged.
            remaining -= TextMetrics.length(fitted);
        }
        return fitted;
    }

    // 빈 스니펫은 남는 예산이 있을 때만 빈 문자열로 돌려준다.
    private String emptyIfRoom() {
        return remaining >= 1 ? "" : null;
    }

    // 남은 예산에 들어가는 만큼의 앞쪽만 자른다. 여덟 칸 들여쓰기와 한 칸 자리를 남기고, 끝이 서로게이트 짝 중간을 가르지 않도록 물린다.
    private String prefix(String snippet) {
        // Reserves eight characters of indent plus one more; with 20 left, at most 11 characters
        // fit.
        int limit = Math.min(snippet.length(),
                remaining - "        ".length() - 1);
        String fitted = limit > 0 ? snippet.substring(0, adjustForSurrogate(snippet, limit)) : "";
        return fitted.isEmpty() ? null : fitted;
    }

    private static int adjustForSurrogate(String snippet, int limit) {
        // Steps back one char when the cut would end on a high surrogate, so a pair is never
        // split; a limit of 1 on such a pair yields empty, hence null.
        boolean splitsPair = limit < snippet.length()
                && Character.isHighSurrogate(snippet.charAt(limit - 1));
        return splitsPair ? limit - 1 : limit;
    }
}
