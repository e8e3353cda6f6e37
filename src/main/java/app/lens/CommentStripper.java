/*
 * Copies the given text while replacing each comment and each single- or double-quoted literal. It
 * scans forward from the start with one cursor and one output buffer, so each instance serves
 * exactly one call of stripComments.
 */
package app.lens;

final class CommentStripper
{
    private final String text;
    private final StringBuilder output = new StringBuilder();
    private int index;

    private CommentStripper(String text)
    {
        this.text = text;
    }

    static String stripComments(String text)
    {
        return new CommentStripper(text).run();
    }

    private String run()
    {
        while (index < text.length())
        {
            appendNext();
        }
        return output.toString();
    }

    // A comment is replaced by a space, a quoted literal by an empty string literal.
    private void appendNext()
    {
        int commentEnd = commentEnd();
        // An opening that never closes gives -1, so only its first character is copied and
        // scanning resumes right after it.
        if (commentEnd < 0)
        {
            output.append(text.charAt(index++));
            return;
        }
        output.append(text.charAt(index) == '/' ? " " : "\"\"");
        index = commentEnd;
    }

    private int commentEnd()
    {
        char quote = text.charAt(index);
        if (quote == '"' || quote == '\'')
        {
            return literalEnd(quote);
        }
        if (text.startsWith("//", index))
        {
            int end = text.indexOf('\n', index);
            // The newline itself is not consumed, so it is copied and the line structure survives.
            return end < 0 ? text.length() : end;
        }
        if (text.startsWith("/*", index))
        {
            int end = text.indexOf("*/", index + 2);
            return end < 0 ? -1 : end + 2;
        }
        return -1;
    }

    private int literalEnd(char quote)
    {
        for (int i = index + 1; i < text.length(); i++)
        {
            // A backslash skips the following character, so an escaped quote does not end the
            // literal; a trailing backslash leaves the literal unclosed.
            if (text.charAt(i) == '\\')
            {
                i++;
            }
            else if (text.charAt(i) == quote)
            {
                return i + 1;
            }
        }
        return -1;
    }
}
