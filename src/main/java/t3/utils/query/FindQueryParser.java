/*
 * Parses a mongo shell script with the script lexer and parser, recording every syntax error in
 * one list and giving up with null if any occurs. A tree walker then keeps the first call that
 * `getReceiverName` accepts for "find", together with its normalized collection name. `read` turns
 * that call's arguments, and the calls chained after it, into a `FindQuery`. Each argument's
 * source text is taken from the token stream and converted through `ProjectionParser` and
 * `JsonDocumentReader`. Numbers are read by wrapping the text in a one-field document.
 */
package t3.utils.query;

import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.tree.ParseTreeWalker;
import org.bson.Document;

import app.utils.DocumentMessages;
import app.utils.hex.JsonDocumentReader;
import t3.utils.conversion.ConversionException;
import t3.utils.mongo.json.parse.ProjectionParser;
import t3.utils.query.find.FindQuery;
import t3.utils.script.parser.tree.ParseTreeUtils;
import t3.utils.script.parser.tree.ScriptLexer;
import t3.utils.script.parser.tree.ScriptParser;
import t3.utils.script.parser.tree.ScriptParser.CallExpressionContext;
import t3.utils.script.parser.tree.ScriptParser.MemberDotExpressionContext;
import t3.utils.script.parser.tree.ScriptTreeVisitor;

/**
 * Reads the first find query of a mongo shell script, such as
 * {@code db.orders.find({status: "A"}, {total: 1}).sort({total: -1}).skip(10).limit(5)}: the
 * collection, filter, projection, sort, skip and limit. The collection may also be named as
 * {@code db["orders"]} or {@code db.getCollection("orders")}.
 */
public final class FindQueryParser {

	/**
	 * Only static use; no instances.
	 */
	private FindQueryParser() {
	}

	/**
	 * The first find query of the script, or null when the script has no find call or cannot be
	 * read.
	 *
	 * @throws ConversionException when an argument of the find query is not a valid document or
	 *                             number
	 */
	public static FindQuery parse(String script) throws ConversionException {
		// The lexer and the parser both report into this one list, so a lexical error alone is
		// enough to make the result null.
		List<String> syntaxErrors = new ArrayList<>();
		BaseErrorListener errors = new BaseErrorListener() {
			@Override
			public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line, int charPositionInLine,
					String msg, RecognitionException e) {
				syntaxErrors.add(msg);
			}
		};
		// A null script is lexed as empty text rather than passed to `CharStreams`.
		ScriptLexer lexer = new ScriptLexer(CharStreams.fromString(script == null ? "" : script));
		// ANTLR's default console listener is removed so that errors are only recorded here, not
		// printed.
		lexer.removeErrorListeners();
		lexer.addErrorListener(errors);
		CommonTokenStream tokens = new CommonTokenStream(lexer);
		ScriptParser parser = new ScriptParser(tokens);
		parser.removeErrorListeners();
		parser.addErrorListener(errors);
		// ANTLR recovers from errors and still returns a tree, so the error list is checked before
		// the tree is used.
		ScriptParser.ProgramContext program = parser.program();
		if (!syntaxErrors.isEmpty()) {
			return null;
		}

		// The finder gets the token stream so it can later read each argument's exact source text.
		FindCallFinder finder = new FindCallFinder(tokens);
		ParseTreeWalker.DEFAULT.walk(finder, program);
		return finder.find == null ? null : finder.read();
	}

	private static final class FindCallFinder extends ScriptTreeVisitor {

		/**
		 * The first accepted call; once it is set, later find calls met by the walk are ignored.
		 */
		private CallExpressionContext find;
		private String collection;

		FindCallFinder(CommonTokenStream tokens) {
			super(tokens);
		}

		@Override
		public void enterCallExpression(CallExpressionContext call) {
			if (find == null) {
				String name = getReceiverName(call, "find");
				if (name != null) {
					find = call;
					collection = DocumentMessages.normalizeName(name);
				}
			}
		}

		/**
		 * Needs `find` to be set. With no arguments the filter is an empty document, and without a
		 * second argument the projection stays null.
		 */
		FindQuery read() throws ConversionException {
			List<ParserRuleContext> arguments = getArguments(find);
			Document filter = arguments.isEmpty() ? new Document() : document(arguments.get(0));
			Document projection = arguments.size() > 1 ? document(arguments.get(1)) : null;
			Document sort = null;
			int skip = 0;
			int limit = 0;
			// The methods chained on the find call: db.c.find(...).sort(...).limit(...)
			ParserRuleContext node = find;
			// Climbs the tree one chained call at a time. The parent must be a `.name` member
			// whose parent is a call on that very member, e.g. `find(...).sort({a: 1}).limit(5)`
			// gives "sort" and then "limit". The loop stops at the end of the chain or when the
			// result is used some other way.
			while (node.getParent() instanceof MemberDotExpressionContext member
					&& member.getParent() instanceof CallExpressionContext call
					&& ParseTreeUtils.unwrap(call.expression()) == member) {
				List<ParserRuleContext> args = getArguments(call);
				// Chained calls without arguments are passed over, but the climb goes on past
				// them.
				if (!args.isEmpty()) {
					switch (member.identifierName().getText()) {
					case "sort" -> sort = document(args.get(0));
					// A chained projection call replaces the find call's second argument.
					case "projection" -> projection = document(args.get(0));
					case "skip" -> skip = number(args.get(0));
					case "limit" -> limit = number(args.get(0));
					// Other methods are ignored without ending the chain.
					default -> {
					}
					}
				}
				node = call;
			}
			// The database is left null; the query names only its collection.
			return FindQuery.forCollection(null, collection).withFilterAndSort(filter, sort).withProjection(projection)
					.skip(skip).limit(limit);
		}

		private Document document(ParserRuleContext argument) throws ConversionException {
			// The two `document` overloads differ only in the flag they pass to
			// `ProjectionParser.parse`.
			return JsonDocumentReader.toDocument(new ProjectionParser().parse(ParseTreeUtils.getText(argument, tokens), true));
		}

		private int number(ParserRuleContext argument) throws ConversionException {
			String text = ParseTreeUtils.getText(argument, tokens);
			// For `limit(5)` the text becomes `{v: 5}`, which yields 5. A decimal such as 2.9 is
			// truncated by `intValue` to 2.
			Object value = document("{v: " + text + "}");
			if (((Document) value).get("v") instanceof Number n) {
				return n.intValue();
			}
			// A non-numeric value, such as a quoted string, ends here.
			throw new ConversionException("Not a number: " + text, 0);
		}

		private Document document(String text) throws ConversionException {
			return JsonDocumentReader.toDocument(new ProjectionParser().parse(text, false));
		}
	}
}
