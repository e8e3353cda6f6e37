/*
 * The part of the mongo shell's JavaScript that the program reads back from scripts: statements
 * made of calls, member access, assignments and variable declarations whose values are arrays,
 * object literals and literals (including the shell's regular expressions). Comments and white
 * space go to the hidden channel, so the original text of any node can be read back from the
 * token stream.
 */
grammar Script;

@lexer::members {
	/** The last token on the default channel, to tell a regular expression from a division. */
	private Token lastSignificant;

	@Override
	public Token nextToken() {
		Token token = super.nextToken();
		if (token.getChannel() == Token.DEFAULT_CHANNEL) {
			lastSignificant = token;
		}
		return token;
	}

	/** A slash starts a regular expression unless it follows a value. */
	private boolean regexAllowed() {
		if (lastSignificant == null) {
			return true;
		}
		switch (lastSignificant.getType()) {
		case Identifier:
		case NullLiteral:
		case BooleanLiteral:
		case NumericLiteral:
		case StringLiteral:
		case RegularExpressionLiteral:
		case CloseParen:
		case CloseBracket:
		case CloseBrace:
			return false;
		default:
			return true;
		}
	}
}

program
	: statement* EOF
	;

statement
	: variableStatement ';'?
	| expressionStatement ';'?
	| ';'
	;

variableStatement
	: (Var | Let | Const) variableDeclaration (',' variableDeclaration)*
	;

variableDeclaration
	: identifier ('=' expression)?
	;

expressionStatement
	: expression
	;

expression
	: expression '.' identifierName                                     # MemberDotExpression
	| expression '[' expression ']'                                     # MemberIndexExpression
	| expression arguments                                              # CallExpression
	| New expression arguments?                                         # NewExpression
	| <assoc = right> ('-' | '+' | '!') expression                      # UnaryExpression
	| <assoc = right> expression '=' expression                         # AssignmentExpression
	| identifier                                                        # IdentifierExpression
	| literal                                                           # LiteralExpression
	| '[' elementList? ']'                                              # ArrayLiteralExpression
	| '{' (propertyAssignment (',' propertyAssignment)* ','?)? '}'      # ObjectLiteral
	| '(' expression ')'                                                # ParenthesizedExpression
	;

elementList
	: expression (',' expression)* ','?
	;

arguments
	: '(' (expression (',' expression)* ','?)? ')'
	;

/* key and value are filled in by ParseTreeUtils.getProperties from the token stream. */
propertyAssignment
	locals [String key, String value]
	: propertyName ':' valueContext = propertyValue
	;

propertyName
	: identifierName
	| StringLiteral
	| NumericLiteral
	;

propertyValue
	: expression
	;

literal
	: NullLiteral
	| BooleanLiteral
	| stringLiteral
	| NumericLiteral
	| RegularExpressionLiteral
	;

stringLiteral
	: StringLiteral
	;

identifierName
	: identifier
	| Var
	| Let
	| Const
	| New
	| NullLiteral
	| BooleanLiteral
	;

identifier
	: Identifier
	;

OpenBracket : '[';
CloseBracket : ']';
OpenParen : '(';
CloseParen : ')';
OpenBrace : '{';
CloseBrace : '}';
SemiColon : ';';
Comma : ',';
Assign : '=';
Colon : ':';
Dot : '.';
Plus : '+';
Minus : '-';
Not : '!';

Var : 'var';
Let : 'let';
Const : 'const';
New : 'new';

NullLiteral : 'null';
BooleanLiteral : 'true' | 'false';

NumericLiteral
	: [0-9]+ ('.' [0-9]*)? Exponent?
	| '.' [0-9]+ Exponent?
	| '0' [xX] [0-9a-fA-F]+
	;

fragment Exponent : [eE] [+-]? [0-9]+;

StringLiteral
	: '"' (~["\\\r\n] | '\\' .)* '"'
	| '\'' (~['\\\r\n] | '\\' .)* '\''
	;

RegularExpressionLiteral
	: '/' {regexAllowed()}? RegexFirstChar RegexChar* '/' [a-zA-Z]*
	;

fragment RegexFirstChar : ~[*\r\n\\/[] | '\\' ~[\r\n] | RegexClass;
fragment RegexChar : ~[\r\n\\/[] | '\\' ~[\r\n] | RegexClass;
fragment RegexClass : '[' (~[\r\n\]\\] | '\\' ~[\r\n])* ']';

Identifier : [a-zA-Z_$] [a-zA-Z0-9_$]*;

MultiLineComment : '/*' .*? '*/' -> channel(HIDDEN);
SingleLineComment : '//' ~[\r\n]* -> channel(HIDDEN);
WhiteSpace : [ \t\r\n\u000B\u000C\u00A0\u2028\u2029]+ -> channel(HIDDEN);
