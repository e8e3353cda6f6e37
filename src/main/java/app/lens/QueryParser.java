/*
 * Turns the text of a find query or an aggregation stage into a result saying whether 3T Lens can
 * store it. parse skips blank input, parses the text into a BSON Document, then asks SpecResolver
 * and FallbackResolver for a reason it can't be saved. Otherwise it returns the query as Extended
 * JSON, and any parse failure becomes an unreadable-query result.
 */
package app.lens;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.pmw.tinylog.Logger;

import app.utils.hex.JsonDocumentReader;
import t3.utils.mongo.json.parse.ProjectionParser;
import t3.utils.conversion.ConversionException;

final class QueryParser
{
    static final String UNREADABLE_MESSAGE = "The %s can't be read. Fix it before saving on 3T Lens.";

    private static final QueryResult EMPTY_RESULT = new EmptyQueryResult();
    private static final String SPEC_WRAP_FORMAT = "{spec:\n%s\n}";

    private QueryParser()
    {
    }

    static boolean isBlankQuery(String query)
    {
        // Whitespace is ignored, so " { } " counts as blank and never reaches the parser.
        return StringUtils.isBlank(query)
               || "{}".equals(StringUtils.deleteWhitespace(query));
    }

    static QueryResult parse(String text, QueryTarget queryTarget)
    {
        return parse(text, queryTarget, ParseMode.FIND);
    }

    static QueryResult parse(String text, QueryTarget queryTarget, ParseMode parseMode)
    {
        if (isBlankQuery(text))
        {
            return EMPTY_RESULT;
        }
        try
        {
            ParsedQuery parsedQuery = parseDocument(text, parseMode);
            Document parsed = parsedQuery.document();
            if (parsed.isEmpty())
            {
                return EMPTY_RESULT;
            }
            // SpecResolver gets the same wrapped text that was parsed, and its warning takes
            // precedence over FallbackResolver's.
            return SpecResolver.findNowCallWarning(
                wrapForMode(text, parseMode), parsed, parsedQuery.parseInfo()
            )
                               .or(() -> FallbackResolver.findUnsupported(parsed, queryTarget))
                               .<QueryResult>map(UnsavableQuery::new)
                               .orElseGet(() -> new DefaultResult(
                                   FallbackResolver.toExtendedJson(parsed)
                               ));
        }
        catch (ConversionException | RuntimeException e)
        {
            // Only the exception's class name is logged, not its message or the query text.
            Logger.debug(
                "The {0} can't be parsed: {1}", queryTarget.label, e.getClass().getSimpleName()
            );
            return new UnsavableQuery(UNREADABLE_MESSAGE.formatted(queryTarget.label));
        }
    }

    static ParsedQuery parseDocument(String text, ParseMode parseMode)
        throws ConversionException
    {
        boolean stage = parseMode == ParseMode.STAGE;
        ProjectionParser parser = new ProjectionParser();
        // A stage is wrapped as a spec field so it parses as that field's value. For example,
        // {$match: {a: 1}} becomes {spec:\n{$match: {a: 1}}\n}, and the spec document is returned.
        Document document = JsonDocumentReader.toDocument(parser.parse(
            wrapForMode(text, parseMode), false, !stage, stage
        ));
        if (!stage)
        {
            return new ParsedQuery(document, parser.getParseInfo());
        }
        Object spec = document.get("spec");
        if (spec instanceof Document rule)
        {
            return new ParsedQuery(rule, parser.getParseInfo());
        }
        // Because this is a RuntimeException, parse catches it and reports the stage as
        // unreadable.
        throw new IllegalArgumentException("The stage is not a document");
    }

    private static String wrapForMode(String text, ParseMode parseMode)
    {
        return parseMode == ParseMode.STAGE
               ? SPEC_WRAP_FORMAT.formatted(text)
               : text;
    }
}
