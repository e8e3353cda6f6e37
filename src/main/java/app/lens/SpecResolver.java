/*
 * Detects queries that call ISODate, Date, ObjectId or UUID with no arguments, whose value would
 * be computed once and then reused on every 3T Lens run. findNowCallWarning returns a warning
 * straight away when the query has hashtags. Otherwise it scans the comment-stripped query with
 * nowCallPattern and reports the first call found. When that finds nothing but the query has a
 * backtick or a regular expression value, it rescans the raw text and uses the hedged
 * regexNowCallMessage.
 */
package app.lens;

import java.util.Collection;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import org.bson.BsonRegularExpression;
import org.bson.Document;

final class SpecResolver {

    /**
     * %s receives the matched name plus "()", so "new Date()" is reported as "Date()".
     */
    static final String nowCallMessage = "3T Lens would reuse the date or ID that "
            + "%s computes now on every run. Use a fixed value to save it on 3T Lens.";
    static final String regexNowCallMessage = "3T Lens may reuse the date or ID that "
            + "%s computes now on every run. Studio 3T can't tell if the call is inside "
            + "text when the query has a regular expression literal or a backtick string. "
            + "Use a fixed value, or write the regular expression as {$regex: '...'} and "
            + "the text in ' or \" quotes, to save it on 3T Lens.";

    /**
     * Adds no-break space, narrow no-break space and figure space, which \p{javaWhitespace}
     * doesn't match.
     */
    private static final String whitespaceClass = "[\\p{javaWhitespace}\\u00a0\\u202f\\u2007]";
    private static final String commentRegex = "/\\*.*?\\*/|//[^\\n]*";
    // Matches argument-less calls such as new Date() or ObjectId(), allowing whitespace and comments in between.
    private static final Pattern nowCallPattern = Pattern.compile(
            "(?:\\bnew|\\b)(ISODate|Date|ObjectId|UUID)(?:"
                    + whitespaceClass + "|" + commentRegex + ")*+\\((?:"
                    + whitespaceClass + "|,|" + commentRegex + ")*+\\)",
            Pattern.DOTALL);

    private SpecResolver() {
    }

    /**
     * Any hashtag short-circuits with "a hashtag" in the message, and hashtags must not be null.
     * The raw text is rescanned only when the stripped scan found nothing and the text is
     * ambiguous.
     */
    static Optional<String> findNowCallWarning(String query, Document parsedQuery, Set<String> hashtags) {
        if (!hashtags.isEmpty()) {
            return Optional.of(nowCallMessage.formatted("a hashtag"));
        }
        Optional<String> query_match = firstNowCallMessage(CommentStripper.stripComments(query), nowCallMessage);
        if (query_match.isEmpty() && hasAmbiguousText(query, parsedQuery)) {
            return firstNowCallMessage(query, regexNowCallMessage);
        }
        return query_match;
    }

    /**
     * Only the first match is reported, e.g. "{a: new Date(), b: ObjectId()}" gives "Date()".
     */
    private static Optional<String> firstNowCallMessage(String text, String template) {
        return nowCallPattern.matcher(text).results()
                .map(match -> template.formatted(match.group(1) + "()"))
                .findFirst();
    }

    /**
     * A backtick anywhere in the raw text, or a regular expression anywhere in the parsed
     * document, makes the comment-stripped scan unreliable.
     */
    private static boolean hasAmbiguousText(String query, Document parsedQuery) {
        return query.indexOf('`') >= 0 || containsRegex(parsedQuery);
    }

    // Walks nested maps and lists breadth-first looking for a regular expression value.
    private static boolean containsRegex(Object root) {
        // LinkedList accepts a null root, which has no children, so a null parsed query gives
        // false.
        Deque<Object> pending = new LinkedList<>();
        pending.add(root);
        while (!pending.isEmpty()) {
            Object value = pending.poll();
            if (value instanceof BsonRegularExpression || value instanceof Pattern) {
                return true;
            }
            pending.addAll(childValues(value));
        }
        return false;
    }

    /**
     * Only map values are searched, never keys, and Document is covered as a Map; any other value
     * is a leaf.
     */
    private static Collection<?> childValues(Object value) {
        return value instanceof Map<?, ?> map ? map.values()
                : value instanceof List<?> list ? list : List.of();
    }
}
