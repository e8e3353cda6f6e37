package t3.utils.script.parser.tree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.TokenStream;
import org.apache.commons.lang3.StringEscapeUtils;

import t3.utils.script.parser.tree.ScriptParser.ArrayLiteralExpressionContext;
import t3.utils.script.parser.tree.ScriptParser.AssignmentExpressionContext;
import t3.utils.script.parser.tree.ScriptParser.CallExpressionContext;
import t3.utils.script.parser.tree.ScriptParser.ExpressionContext;
import t3.utils.script.parser.tree.ScriptParser.ExpressionStatementContext;
import t3.utils.script.parser.tree.ScriptParser.IdentifierExpressionContext;
import t3.utils.script.parser.tree.ScriptParser.LiteralContext;
import t3.utils.script.parser.tree.ScriptParser.LiteralExpressionContext;
import t3.utils.script.parser.tree.ScriptParser.MemberDotExpressionContext;
import t3.utils.script.parser.tree.ScriptParser.MemberIndexExpressionContext;
import t3.utils.script.parser.tree.ScriptParser.ObjectLiteralContext;
import t3.utils.script.parser.tree.ScriptParser.PropertyAssignmentContext;
import t3.utils.script.parser.tree.ScriptParser.UnaryExpressionContext;
import t3.utils.script.parser.tree.ScriptParser.VariableDeclarationContext;

/**
 * Walks a parsed shell script in order (with {@link org.antlr.v4.runtime.tree.ParseTreeWalker}),
 * remembers the values given to variables, and hands every aggregate call and every array literal
 * to the subclass. Identifiers bound to a variable read earlier are replaced by its value wherever
 * arguments and elements are read.
 */
public abstract class ScriptTreeVisitor extends ScriptBaseListener {

	/**
	 * Read by toJavaValue, which takes the text of other nodes from this token stream.
	 */
	protected final TokenStream tokens;

	/** Variable name to the expression last given to it. */
	protected final Map<String, ParserRuleContext> variables = new LinkedHashMap<>();

	/** Variable name to every expression given to it, in order. */
	private final Map<String, List<ParserRuleContext>> values = new LinkedHashMap<>();

	protected ScriptTreeVisitor(TokenStream tokens) {
		this.tokens = tokens;
	}

	/** Called for each call that {@link ParseTreeUtils#getCallType} reads as an aggregation. */
	protected void visitCallExpression(CallExpressionContext call) {
	}

	/** Called for each array literal. */
	public void visitArrayLiteral(ArrayLiteralExpressionContext arrayLiteral) {
	}

	/**
	 * Calls are entered in source order, so only variables assigned earlier in the script are
	 * known here.
	 */
	@Override
	public void enterCallExpression(CallExpressionContext ctx) {
		if (ParseTreeUtils.getCallType(ctx) == ParseTreeUtils.CALL_AGGREGATE) {
			visitCallExpression(ctx);
		}
	}

	@Override
	public void enterArrayLiteralExpression(ArrayLiteralExpressionContext ctx) {
		// Every array literal reaches the subclass, nested ones and those inside aggregate calls
		// included.
		visitArrayLiteral(ctx);
	}

	@Override
	public void enterVariableDeclaration(VariableDeclarationContext ctx) {
		// "var x;" has no value and records nothing, so x keeps any earlier value.
		if (ctx.expression() != null) {
			// The value is resolved before it is stored: after "a = [...]; b = a", b holds the
			// array literal, not the name a.
			assign(ctx.identifier().getText(), resolve(ctx.expression()));
		}
	}

	@Override
	public void enterAssignmentExpression(AssignmentExpressionContext ctx) {
		// Only plain assignments of a whole statement, such as "name = [...]".
		ExpressionContext target = ctx.expression(0);
		// Assignments inside larger expressions, and to members such as "a.b = x", record nothing.
		if (ctx.getParent() instanceof ExpressionStatementContext && target instanceof IdentifierExpressionContext) {
			assign(target.getText(), resolve(ctx.expression(1)));
		}
	}

	/**
	 * The value last given to a variable, or null. A name starting with "*" finds the first
	 * variable whose name ends with the rest of it.
	 */
	protected ParserRuleContext findVariable(String name) {
		// Names are in order of first assignment, as reassigning keeps a name's place; "*Pipeline"
		// finds the earliest name ending in "Pipeline".
		if (name.startsWith("*")) {
			String suffix = name.substring(1);
			for (Map.Entry<String, ParserRuleContext> variable : variables.entrySet()) {
				if (variable.getKey().endsWith(suffix)) {
					return variable.getValue();
				}
			}
			return null;
		}
		return variables.get(name);
	}

	/** The arguments of a call, with variables replaced by their values. */
	protected List<ParserRuleContext> getArguments(CallExpressionContext call) {
		return resolveAll(call.arguments().expression());
	}

	/** The elements of an array literal, with variables replaced by their values. */
	protected List<ParserRuleContext> getElements(ArrayLiteralExpressionContext array) {
		// "[]" has no element list; the empty list returned then cannot be changed.
		if (array.elementList() == null) {
			return Collections.emptyList();
		}
		return resolveAll(array.elementList().expression());
	}

	/**
	 * The name of the collection whose {@code method} a call calls: {@code c} for
	 * {@code db.c.aggregate()}, {@code db["c"].aggregate()} and
	 * {@code db.getCollection("c").aggregate()}, also through a variable holding the collection.
	 * Null when the call calls another method; the receiver's text when it is none of these.
	 */
	protected String getReceiverName(CallExpressionContext call, String method) {
		if (!method.equals(ParseTreeUtils.getMethodName(call))) {
			return null;
		}
		// For "db.c.aggregate()" the callee is "db.c.aggregate" and its receiver "db.c";
		// parentheses are dropped first.
		ExpressionContext callee = ParseTreeUtils.unwrap(call.expression());
		ExpressionContext receiver = callee instanceof MemberDotExpressionContext
				? ((MemberDotExpressionContext) callee).expression()
				: callee instanceof MemberIndexExpressionContext ? ((MemberIndexExpressionContext) callee).expression(0) : null;
		if (receiver == null) {
			return null;
		}
		// Lets "coll = db.c; coll.aggregate()" name c.
		ParserRuleContext value = resolve(receiver);
		if (value instanceof ExpressionContext) {
			receiver = ParseTreeUtils.unwrap((ExpressionContext) value);
		}
		if (receiver instanceof MemberDotExpressionContext) {
			// Only the last member counts: "db.a.b.aggregate()" gives b.
			return ((MemberDotExpressionContext) receiver).identifierName().getText();
		}
		if (receiver instanceof MemberIndexExpressionContext) {
			// Only a string literal index names the collection; "db[name]" falls through to the
			// receiver's text.
			String name = ParseTreeUtils.getStringValue(((MemberIndexExpressionContext) receiver).expression(1));
			if (name != null) {
				return StringEscapeUtils.unescapeEcmaScript(name);
			}
		}
		if (receiver instanceof CallExpressionContext
				&& "getCollection".equals(ParseTreeUtils.getMethodName((CallExpressionContext) receiver))) {
			List<ExpressionContext> arguments = ((CallExpressionContext) receiver).arguments().expression();
			// "getCollection()" without arguments, or with a non-string first one, falls through
			// as well.
			String name = arguments.isEmpty() ? null : ParseTreeUtils.getStringValue(arguments.get(0));
			if (name != null) {
				return StringEscapeUtils.unescapeEcmaScript(name);
			}
		}
		return receiver.getText();
	}

	/**
	 * The properties of an object literal by key as written (quotes kept): nested object literals
	 * as maps, array literals as lists, everything else as its parse node.
	 */
	protected Map<String, Object> objectToMap(ObjectLiteralContext object) {
		// Written order is kept; a key written twice keeps its first place and its last value.
		Map<String, Object> map = new LinkedHashMap<>();
		for (PropertyAssignmentContext property : object.propertyAssignment()) {
			// Keys keep their quotes, so "a", 'a' and a are three keys here.
			map.put(property.propertyName().getText(), toValue(resolve(property.propertyValue().expression())));
		}
		return map;
	}

	/**
	 * A map from {@link #objectToMap} as plain Java values: keys unquoted, nested maps as
	 * {@link java.util.HashMap}s, strings unquoted and unescaped, numbers as Integer, Long or
	 * Double, booleans as Boolean; other nodes as their text.
	 */
	protected Map<String, Object> toJavaMap(Map<?, ?> map) {
		Map<String, Object> result = new LinkedHashMap<>();
		for (Map.Entry<?, ?> entry : map.entrySet()) {
			// Unquoting can merge keys that differed only in quotes; the later one wins.
			result.put(unquote(String.valueOf(entry.getKey())), toJavaValue(entry.getValue()));
		}
		return result;
	}

	/** The text without one pair of enclosing single or double quotes. */
	protected String unquote(String text) {
		// Text shorter than two characters, or with different end characters such as "a', is
		// returned unchanged.
		if (text != null && text.length() >= 2) {
			char first = text.charAt(0);
			if ((first == '"' || first == '\'') && text.charAt(text.length() - 1) == first) {
				return text.substring(1, text.length() - 1);
			}
		}
		return text;
	}

	/**
	 * Whether an array literal looks like an aggregation pipeline: not empty, and every element an
	 * object literal with one property whose name starts with "$".
	 */
	protected boolean isCandidate(ArrayLiteralExpressionContext array) {
		// Elements are resolved, so a variable holding "{$match: {}}" counts as a stage. [{$match:
		// {}}] is a candidate; [{$match: {}, $sort: {}}] and [] are not.
		List<ParserRuleContext> elements = getElements(array);
		if (elements.isEmpty()) {
			return false;
		}
		for (ParserRuleContext element : elements) {
			if (!(element instanceof ObjectLiteralContext)) {
				return false;
			}
			List<PropertyAssignmentContext> properties = ((ObjectLiteralContext) element).propertyAssignment();
			if (properties.size() != 1 || !unquote(properties.get(0).propertyName().getText()).startsWith("$")) {
				return false;
			}
		}
		return true;
	}

	private List<ParserRuleContext> resolveAll(List<ExpressionContext> expressions) {
		List<ParserRuleContext> result = new ArrayList<>(expressions.size());
		for (ExpressionContext expression : expressions) {
			result.add(resolve(expression));
		}
		return result;
	}

	private void assign(String name, ParserRuleContext value) {
		// variables keeps only the latest value for lookups by name; values keeps the history that
		// resolve searches by position.
		variables.put(name, value);
		values.computeIfAbsent(name, key -> new ArrayList<>()).add(value);
	}

	/**
	 * The expression without parentheses, or the value of the variable it names: the last one
	 * that ends before the name, so that "a = {b: a}" reads the value a had before.
	 */
	private ParserRuleContext resolve(ExpressionContext expression) {
		// An assignment is recorded on entering it, before its value is walked, so the latest
		// value may contain the very name being read; comparing token positions skips it. Names
		// never assigned, or assigned only later, come back as the identifier itself.
		ExpressionContext value = ParseTreeUtils.unwrap(expression);
		if (value instanceof IdentifierExpressionContext && values.containsKey(value.getText())) {
			List<ParserRuleContext> given = values.get(value.getText());
			for (int i = given.size() - 1; i >= 0; i--) {
				// A value without a stop token is skipped, as its end cannot be compared.
				if (given.get(i).getStop() != null
						&& given.get(i).getStop().getTokenIndex() < value.getStart().getTokenIndex()) {
					return given.get(i);
				}
			}
		}
		return value;
	}

	private Object toValue(ParserRuleContext node) {
		if (node instanceof ObjectLiteralContext) {
			return objectToMap((ObjectLiteralContext) node);
		}
		if (node instanceof ArrayLiteralExpressionContext) {
			List<Object> list = new ArrayList<>();
			for (ParserRuleContext element : getElements((ArrayLiteralExpressionContext) node)) {
				list.add(toValue(element));
			}
			return list;
		}
		// Any other node, including an identifier that names no variable, is kept as it is.
		return node;
	}

	private Object toJavaValue(Object value) {
		if (value instanceof Map) {
			return toJavaMap((Map<?, ?>) value);
		}
		if (value instanceof List) {
			List<Object> list = new ArrayList<>();
			for (Object element : (List<?>) value) {
				list.add(toJavaValue(element));
			}
			return list;
		}
		if (value instanceof LiteralExpressionContext) {
			return literalValue(((LiteralExpressionContext) value).literal(), false);
		}
		if (value instanceof UnaryExpressionContext) {
			UnaryExpressionContext unary = (UnaryExpressionContext) value;
			ExpressionContext operand = ParseTreeUtils.unwrap(unary.expression());
			// "-5" gives Integer -5, and "-(5)" the same, as the operand is unwrapped; "!5" stays
			// text.
			if (operand instanceof LiteralExpressionContext && ((LiteralExpressionContext) operand).literal().NumericLiteral() != null) {
				String sign = unary.getChild(0).getText();
				if (!sign.equals("!")) {
					return literalValue(((LiteralExpressionContext) operand).literal(), sign.equals("-"));
				}
			}
		}
		if (value instanceof ParserRuleContext) {
			return ParseTreeUtils.getText((ParserRuleContext) value, tokens);
		}
		// Values that are not parse nodes pass through unchanged.
		return value;
	}

	private static Object literalValue(LiteralContext literal, boolean negative) {
		if (literal.NullLiteral() != null) {
			return null;
		}
		if (literal.BooleanLiteral() != null) {
			return Boolean.valueOf(literal.getText());
		}
		if (literal.stringLiteral() != null) {
			// The first and last characters are the quotes; escapes such as \n are then decoded.
			String text = literal.getText();
			return StringEscapeUtils.unescapeEcmaScript(text.substring(1, text.length() - 1));
		}
		if (literal.NumericLiteral() != null) {
			// The sign is joined before parsing, so "-9223372036854775808" fits a long and "-0x10"
			// decodes to -16.
			String text = (negative ? "-" : "") + literal.getText();
			try {
				if (text.matches("-?0[xX][0-9a-fA-F]+")) {
					long number = Long.decode(text);
					// Integer when it fits 32 bits: 3 gives Integer 3, 2147483648 gives Long.
					return number == (int) number ? (Object) Integer.valueOf((int) number) : (Object) Long.valueOf(number);
				}
				if (text.matches("-?[0-9]+")) {
					long number = Long.parseLong(text);
					return number == (int) number ? (Object) Integer.valueOf((int) number) : (Object) Long.valueOf(number);
				}
			} catch (NumberFormatException e) {
				// too large for a long: read as a double below
			}
			// Decimals, exponents and integers beyond a long end here: 9223372036854775808 gives
			// 9.223372036854776E18.
			return Double.valueOf(text);
		}
		// Any other literal kind is returned as its text.
		return literal.getText();
	}

}
