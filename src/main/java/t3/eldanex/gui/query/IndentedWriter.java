/*
 * Writes into a shared StringBuilder and indents lazily: newline only marks a line start, and the
 * next append adds the indent unit once per nesting level. printBlock nests its body one level
 * between two tags, and printSeparated puts the separator between items but not after the last
 * one.
 */
package t3.eldanex.gui.query;

import java.util.Iterator;

import t3.utils.settings.formatting.FormatterSettings;

public class IndentedWriter {
    /**
     * The indent width is read from the formatter settings once, when the writer is created.
     */
    private final String indentUnit = " ".repeat(FormatterSettings.getInstance().getIndentSize());
    private final StringBuilder buffer;
    private int indentLevel = 0;
    private boolean atLineStart = true;

    IndentedWriter(StringBuilder delegate) {
        buffer = delegate;
    }

    public IndentedWriter newline() {
        atLineStart = true;
        buffer.append(System.lineSeparator());
        return this;
    }

    public IndentedWriter append(Object content) {
        writeIndentIfNeeded();
        buffer.append(content);
        return this;
    }

    public IndentedWriter printBlock(String startTag, PrintableElement body, String endTag) {

        this.append(startTag).indent().newline();
        body.print(this);
        // Dedenting before the newline puts the end tag at the outer level: starting at level 0
        // with indent size 2, body lines begin with two spaces and the end tag with none.
        this.dedent().newline().append(endTag);

        return this;
    }

    public IndentedWriter printSeparated(Iterable<PrintableElement> items, PrintableElement separator) {

        Iterator<PrintableElement> iterator = items.iterator();

        while (iterator.hasNext()) {
            iterator.next().print(this);
            if (iterator.hasNext()) {
                separator.print(this);
            }
        }

        return this;
    }

    private IndentedWriter indent() {
        ++indentLevel;
        return this;
    }

    private IndentedWriter dedent() {
        --indentLevel;
        return this;
    }

    private IndentedWriter writeIndentIfNeeded() {
        if (atLineStart && indentLevel > 0) {
            buffer.append(indentUnit.repeat(indentLevel));
            atLineStart = false;
        }

        return this;
    }
}
