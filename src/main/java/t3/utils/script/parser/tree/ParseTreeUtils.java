package t3.utils.script.parser.tree;

import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.TokenStream;
import org.antlr.v4.runtime.misc.Interval;

import t3.utils.script.parser.tree.ScriptParser.ArgumentsContext;
import t3.utils.script.parser.tree.ScriptParser.CallExpressionContext;
import t3.utils.script.parser.tree.ScriptParser.ExpressionContext;
import t3.utils.script.parser.tree.ScriptParser.IdentifierExpressionContext;
import t3.utils.script.parser.tree.ScriptParser.LiteralExpressionContext;
import t3.utils.script.parser.tree.ScriptParser.MemberDotExpressionContext;
import t3.utils.script.parser.tree.ScriptParser.MemberIndexExpressionContext;
import t3.utils.script.parser.tree.ScriptParser.ObjectLiteralContext;
import t3.utils.script.parser.tree.ScriptParser.ParenthesizedExpressionContext;
import t3.utils.script.parser.tree.ScriptParser.PropertyAssignmentContext;

/**
 * Reads parse trees of {@link ScriptParser}: the original text of a node, the properties of an
 * object literal and the kind of a call.
 */
public final class ParseTreeUtils {

	/** Not a call, and not the argument list of one. */
	public static final int CALL_NONE = 0;

	/** A call of anything else than an aggregation. */
	public static final int CALL_OTHER = 1;

	/**
	 * An aggregation: {@code <collection>.aggregate(...)}, or a database command whose first
	 * argument holds an {@code aggregate} key ({@code db.runCommand({aggregate: ...})}).
	 */
	public static final int CALL_AGGREGATE = 7;

	private ParseTreeUtils() {
	}

	/**
	 * The text of a node as written, comments and white space included; {@code null} for no node.
	 */
	public static String getText(ParserRuleContext node, TokenStream tokens) {
		if (node == null) {
			return null;
		}
		// A rule that matched no tokens ends before it starts. It gives the empty string rather
		// than null.
		if (node.getStart() == null || node.getStop() == null || node.getStop().getTokenIndex() < node.getStart().getTokenIndex()) {
			return "";
		}
		return tokens.getText(Interval.of(node.getStart().getTokenIndex(), node.getStop().getTokenIndex()));
	}

	/**
	 * The properties of an object literal in their order, each with its key (as written, quotes
	 * included) and its value's text filled in: everything written after the colon, comments
	 * included, without surrounding white space.
	 */
	public static List<PropertyAssignmentContext> getProperties(ObjectLiteralContext object, TokenStream tokens) {
		// The list is a copy, but key and value are written onto the parse nodes themselves, so
		// later readers of these nodes see them.
		List<PropertyAssignmentContext> properties = new ArrayList<>(object.propertyAssignment());
		for (PropertyAssignmentContext property : properties) {
			property.key = property.propertyName().getText();
			int colon = property.Colon().getSymbol().getTokenIndex();
			int stop = property.valueContext.getStop().getTokenIndex();
			property.value = tokens.getText(Interval.of(colon + 1, stop)).trim();
		}
		return properties;
	}

	/**
	 * The kind of a call: of the call itself, or, for a node directly in the argument list of a
	 * call, of that call. {@link #CALL_NONE} for anything else.
	 */
	public static int getCallType(ParserRuleContext node) {
		ParserRuleContext call = node;
		// For {…} in db.c.find({…}), the parent is the argument list and the grandparent the call,
		// so the find's type is returned.
		if (node != null && node.getParent() instanceof ArgumentsContext) {
			call = node.getParent().getParent();
		}
		if (!(call instanceof CallExpressionContext)) {
			return CALL_NONE;
		}
		CallExpressionContext callExpression = (CallExpressionContext) call;
		String method = getMethodName(callExpression);
		if ("aggregate".equals(method)) {
			return CALL_AGGREGATE;
		}
		if (("runCommand".equals(method) || "adminCommand".equals(method)) && isAggregateCommand(callExpression.arguments())) {
			return CALL_AGGREGATE;
		}
		return CALL_OTHER;
	}

	/** The name of the method a call calls ({@code aggregate} in {@code db.c.aggregate()}), or null. */
	public static String getMethodName(CallExpressionContext call) {
		ExpressionContext callee = unwrap(call.expression());
		if (callee instanceof MemberDotExpressionContext) {
			return ((MemberDotExpressionContext) callee).identifierName().getText();
		}
		if (callee instanceof MemberIndexExpressionContext) {
			// Covers db.c["aggregate"](…). An index that is not a string literal gives null.
			return getStringValue(((MemberIndexExpressionContext) callee).expression(1));
		}
		if (callee instanceof IdentifierExpressionContext) {
			// A bare call such as aggregate(…) is named by its identifier.
			return callee.getText();
		}
		return null;
	}

	/** The value of a string literal expression, unquoted but not unescaped; null for any other node. */
	public static String getStringValue(ExpressionContext expression) {
		ExpressionContext value = unwrap(expression);
		if (value instanceof LiteralExpressionContext && ((LiteralExpressionContext) value).literal().stringLiteral() != null) {
			String text = value.getText();
			// Drops only the first and last character. Escapes stay, e.g. 'a\'b' gives a\'b.
			return text.substring(1, text.length() - 1);
		}
		return null;
	}

	/** The expression inside any number of parentheses. */
	public static ExpressionContext unwrap(ExpressionContext expression) {
		ExpressionContext result = expression;
		while (result instanceof ParenthesizedExpressionContext) {
			result = ((ParenthesizedExpressionContext) result).expression();
		}
		return result;
	}

	private static boolean isAggregateCommand(ArgumentsContext arguments) {
		// A command called without arguments is never an aggregation.
		if (arguments.expression().isEmpty()) {
			return false;
		}
		ExpressionContext first = unwrap(arguments.expression(0));
		if (!(first instanceof ObjectLiteralContext)) {
			return false;
		}
		for (PropertyAssignmentContext property : ((ObjectLiteralContext) first).propertyAssignment()) {
			String key = property.propertyName().getText();
			// The key is compared as written, so all three spellings are accepted: bare,
			// double-quoted and single-quoted.
			if (key.equals("aggregate") || key.equals("\"aggregate\"") || key.equals("'aggregate'")) {
				return true;
			}
		}
		return false;
	}
}
