/*
 * Parse-tree node for one rule whose children may include a comma token, an expression and a
 * nested argument list. It sends listener and visitor callbacks to the argument-specific hooks of
 * RuleListener and RuleVisitor.
 */
package t3.utils.parser;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ParseTreeListener;
import org.antlr.v4.runtime.tree.ParseTreeVisitor;
import org.antlr.v4.runtime.tree.TerminalNode;

public class ArgumentRuleContext extends ParserRuleContext {

    public ArgumentRuleContext(ParserRuleContext ctx, int state) {
        super(ctx, state);
    }

    public TerminalNode getComma() {
        // Scans the children in order and returns the first terminal whose token type is 111, or
        // null if the matched input had none.
        return this.getToken(111, 0);
    }

    public ExpressionRuleContext getExpression() {
        return (ExpressionRuleContext)this.getRuleContext(ExpressionRuleContext.class, 0);
    }

    public ArgumentListRuleContext getArgumentList() {
        return (ArgumentListRuleContext)this.getRuleContext(ArgumentListRuleContext.class, 0);
    }

    @Override
    public int getRuleIndex() {
        // Fixed index ANTLR uses to identify this rule, for example to look up its name when
        // printing the tree with toStringTree.
        return 46;
    }

    @Override
    public void enterRule(ParseTreeListener listener) {
        if(listener instanceof RuleListener) {
            ((RuleListener)listener).enterArgumentRuleContext(this);
        }
    }

    @Override
    public void exitRule(ParseTreeListener listener) {
        if(listener instanceof RuleListener) {
            ((RuleListener)listener).exitArgumentRuleContext(this);
        }
    }

    public Object accept(ParseTreeVisitor visitor) {
        // A visitor that is not a RuleVisitor still walks this node's children through
        // visitChildren rather than skipping them.
        return visitor instanceof RuleVisitor ? ((RuleVisitor)visitor).visitArgumentRuleContext(this) : visitor.visitChildren(this);
    }
}
