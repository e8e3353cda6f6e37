/*
 * Maps each CSV delimiter choice to the single character written between fields, which
 * getDelimiter returns.
 */
package t3.utils.export.formatoptions;

/**
 * The delimiters offered for CSV.
 */
public enum DelimiterOption {
    COMMA(','), SEMICOLON(';'), TAB('\t'), SPACE(' '), DOT('.'), AMPERSAND('&'), DASH('-'), SLASH('/');

    private final char delimiter;

    DelimiterOption(char delimiter) {
        this.delimiter = delimiter;
    }

    public char getDelimiter() {
        return delimiter;
    }
}
