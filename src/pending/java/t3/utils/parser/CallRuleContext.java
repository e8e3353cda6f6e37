/*
 * Labeled alternative of the postfix rule for call forms. It can hold two keyword tokens,
 * parentheses, an expression, call arguments, a call target, a unary prefix and a call suffix.
 * Which of these exist depends on the input the parser matched, so every getter can return null
 * and callers must check each one.
 */
package t3.utils.parser;

import org.antlr.v4.runtime.tree.ParseTreeListener;
import org.antlr.v4.runtime.tree.ParseTreeVisitor;
import org.antlr.v4.runtime.tree.TerminalNode;

public class CallRuleContext extends PostfixRuleContext {

    public CallRuleContext(PostfixRuleContext ctx) {
        // copyFrom takes over the parent link, invoking state and start/stop tokens of the generic
        // postfix context, so this node can stand in its place in the tree. getRuleIndex is
        // inherited from PostfixRuleContext.
        copyFrom(ctx);
    }

    public TerminalNode getKeywordC() {
        // Only the first child token of type 84 is returned; any later one needs getToken with a
        // higher index.
        return this.getToken(84, 0);
    }

    public TerminalNode getLeftParenC() {
        return this.getToken(7, 0);
    }

    public ExpressionRuleContext getExpression() {
        return (ExpressionRuleContext)this.getRuleContext(ExpressionRuleContext.class, 0);
    }

    public CallArgumentsRuleContext getCallArguments() {
        return (CallArgumentsRuleContext)this.getRuleContext(CallArgumentsRuleContext.class, 0);
    }

    public TerminalNode getRightParenC() {
        return this.getToken(8, 0);
    }

    public CallTargetRuleContext getCallTarget() {
        return (CallTargetRuleContext)this.getRuleContext(CallTargetRuleContext.class, 0);
    }

    public UnaryRuleContext getPrefix() {
        // getRuleContext matches by instance check, so a PrefixRuleContext or WrapperRuleContext
        // child is returned here as well.
        return (UnaryRuleContext)this.getRuleContext(UnaryRuleContext.class, 0);
    }

    public CallSuffixRuleContext getCallSuffix() {
        return (CallSuffixRuleContext)this.getRuleContext(CallSuffixRuleContext.class, 0);
    }

    public TerminalNode getKeywordD() {
        return this.getToken(119, 0);
    }

    @Override
    public void enterRule(ParseTreeListener listener) {
        // A plain ParseTreeListener gets nothing from this method and sees the node only through
        // enterEveryRule.
        if(listener instanceof RuleListener) {
            ((RuleListener)listener).enterCallRuleContext(this);
        }
    }

    @Override
    public void exitRule(ParseTreeListener listener) {
        if(listener instanceof RuleListener) {
            ((RuleListener)listener).exitCallRuleContext(this);
        }
    }

    public Object accept(ParseTreeVisitor visitor) {
        return visitor instanceof RuleVisitor ? ((RuleVisitor)visitor).visitCallRuleContext(this) : visitor.visitChildren(this);
    }
}
