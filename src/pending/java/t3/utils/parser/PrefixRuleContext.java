/*
 * Labeled alternative of the unary rule that holds a minus token and an operand that is again a
 * unary node, so repeated prefixes form a right-nested chain. Listeners and visitors reach the
 * prefix-specific hooks.
 */
package t3.utils.parser;

import org.antlr.v4.runtime.tree.ParseTreeListener;
import org.antlr.v4.runtime.tree.ParseTreeVisitor;
import org.antlr.v4.runtime.tree.TerminalNode;

public class PrefixRuleContext extends UnaryRuleContext {

    public PrefixRuleContext(UnaryRuleContext ctx) {
        // copyFrom takes over the parent, invoking state and start/stop tokens of the generic
        // unary context that this node replaces.
        copyFrom(ctx);
    }

    public TerminalNode getMinus() {
        return this.getToken(19, 0);
    }

    public UnaryRuleContext getUnary() {
        // Matches any UnaryRuleContext subclass, so the operand may be another prefix or a
        // wrapper. Example: with children [token of type 19, inner unary node], getMinus returns
        // the first and getUnary the second.
        return (UnaryRuleContext)this.getRuleContext(UnaryRuleContext.class, 0);
    }

    @Override
    public void enterRule(ParseTreeListener listener) {
        if(listener instanceof RuleListener) {
            ((RuleListener)listener).enterPrefixRuleContext(this);
        }
    }

    @Override
    public void exitRule(ParseTreeListener listener) {
        if(listener instanceof RuleListener) {
            ((RuleListener)listener).exitPrefixRuleContext(this);
        }
    }

    public Object accept(ParseTreeVisitor visitor) {
        return visitor instanceof RuleVisitor ? ((RuleVisitor)visitor).visitPrefixRuleContext(this) : visitor.visitChildren(this);
    }
}
