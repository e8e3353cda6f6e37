/*
 * Supplies the value column's text, colors, fonts, tooltips and highlighted styled text for
 * document nodes. In getForeground, getFont and getToolTipText, nodes the masking utilities mark
 * hidden get the hidden color, hidden font and a fixed tooltip before any other rule applies. Text
 * comes from the DocsOptions formatter truncated to 256 characters, and getStyledText reuses
 * getText, marking search matches with one StatusStyler and a cached compiled pattern.
 */
package app.utils.docsview;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider.IStyledLabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Display;

import app.utils.DocsOptions;
import app.utils.DocumentMessages;
import t3.utils.document.ColorProperty;
import t3.utils.document.DocumentContainer;
import t3.utils.document.DocumentNode;
import t3.utils.document.FieldType;
import t3.utils.gui.ColorUtils;
import t3.utils.gui.StatusStyler;

public class ValueLabelProvider extends ColumnLabelProvider implements IStyledLabelProvider {

    private final Color sensitiveColor = ThemeColors.getHiddenValueColor();
    private static final int maxTextLength = 256;
    protected Display display;
    protected boolean colorEnabled;
    protected DocsOptions formatter;
    private final StatusStyler highlightStyle;
    private Pattern highlightPattern;
    private final Font hiddenFont;
    private String patternText;
    private boolean caseSensitive;

    public ValueLabelProvider(boolean colorEnabled, DocsOptions options, Font hiddenFont) {
        this.colorEnabled = colorEnabled;
        this.hiddenFont = hiddenFont;
        this.formatter = options;
        this.highlightStyle = new StatusStyler(null, ColorUtils.getHighlightBackground(), ColorUtils.getHighlightForeground());
    }

    /**
     * Colors resolve in this order: the hidden color for masked nodes; with colors enabled, a
     * ColorProperty found by findExtensionInTree, else the palette color for the node's type, else
     * the default; with colors disabled, the default.
     */
    @Override
    public Color getForeground(Object element) {
        if (isSensitive(element)) {
            return sensitiveColor;
        }
        if (element instanceof DocumentNode node) {
            var defaultColor = super.getForeground(element);
            if (colorEnabled) {
                Color fontColor = colorFor(node.getType());
                if (fontColor == null) {
                    fontColor = defaultColor;
                }
                return node.findExtensionInTree(ColorProperty.class).map(ColorProperty::getColor).orElse(fontColor);
            }
            return defaultColor;
        }
        return super.getForeground(element);
    }

    @Override
    public Font getFont(Object element) {
        if (isSensitive(element)) {
            return hiddenFont;
        }
        return super.getFont(element);
    }

    @Override
    public Color getBackground(Object element) {
        return super.getBackground(element);
    }

    /**
     * A container shows its size, so one holding 3 documents reads "3 documents"; null and other
     * objects give an empty string.
     */
    @Override
    public String getText(Object obj) {
        if (obj == null) {
            return "";
        }
        if (obj instanceof DocumentNode node) {
            String text = formatter.format(node);
            return DocumentMessages.truncate(text, maxTextLength);
        } else if (obj instanceof DocumentContainer container) {
            return container.size() + " documents";
        } else if (obj instanceof String str) {
            return str;
        }
        return "";
    }

    @Override
    public String getToolTipText(Object element) {
        if (isSensitive(element)) {
            return "Hidden to protect sensitive data.";
        }
        // Only ObjectId values get a tooltip built by the formatter; other elements fall back to
        // the default.
        if (element instanceof DocumentNode node && node.getType() == FieldType.OBJECT_ID) {
            return formatter.tooltip(node.getValue());
        }
        return super.getToolTipText(element);
    }

    private static boolean isSensitive(Object element) {
        return element instanceof DocumentNode n && app.query.masking.MaskingUtils.isHidden(n);
    }

    /**
     * A null type yields null so getForeground falls back to the default color; otherwise the
     * current palette's color for the type is converted through ColorUtils.
     */
    private Color colorFor(FieldType type) {
        if (type == null) {
            return null;
        }
        return t3.utils.gui.ColorUtils.getColor(t3.utils.settings.ViewModel.current().palette().colorOf(type).getRGB());
    }

    @Override
    public StyledString getStyledText(Object element) {
        DocumentNode node = null;
        // A MoreItem is styled by the marking of its document; anything that resolves to no node
        // gets plain text.
        if (element instanceof MoreItem moreItem) {
            node = moreItem.getDocument();
        } else if (element instanceof DocumentNode doc) {
            node = doc;
        }

        StyledString styledString = new StyledString();
        if (node == null) {
            styledString.append(getText(element));
            return styledString;
        }

        // A marked node with children is highlighted as a whole; a marked leaf highlights each
        // occurrence of its description in the displayed text.
        if (node.isMarked()) {
            if (node.hasChildren()) {
                styledString.append(getText(element), highlightStyle);
            } else {
                styledString.append(getText(element));
                final var searchText = node.getDescription();
                final var content = getText(element);
                // The pattern is recompiled only when the search text or the node's locked flag
                // differs from the cached one; a locked node matches case-sensitively.
                if (highlightPattern == null || node.isLocked() != caseSensitive || !searchText.equals(patternText)) {
                    int mode = 0;
                    if (!node.isLocked()) {
                        mode = Pattern.CASE_INSENSITIVE;
                    }
                    caseSensitive = node.isLocked();
                    patternText = searchText;
                    // The search text is matched literally, as the search that marked the node does.
                    highlightPattern = Pattern.compile(Pattern.quote(searchText), mode);
                }
                // Matches are found in the displayed, truncated text. Example: search "ab" on an
                // unlocked node with text "xAbyab" finds starts 1 and 4, and each gets the
                // highlight over two characters.
                final var matcher = highlightPattern.matcher(content);
                final var matchIndices = new ArrayList<Integer>();
                while (matcher.find()) {
                    matchIndices.add(matcher.start());
                }
                for (var startIdx : matchIndices) {
                    styledString.setStyle(startIdx, searchText.length(), highlightStyle);
                }
            }
        } else {
            styledString.append(getText(element));
        }
        return styledString;
    }
}
