/*
 * Labeled alternative of the unary rule with a single base child, so a unary position can hold a
 * plain base node such as a SelectorRuleContext. Callbacks are forwarded to the wrapper hooks.
 */
package t3.utils.parser;

import org.antlr.v4.runtime.tree.ParseTreeListener;
import org.antlr.v4.runtime.tree.ParseTreeVisitor;

public class WrapperRuleContext extends UnaryRuleContext {

    public WrapperRuleContext(UnaryRuleContext ctx) {
        // copyFrom takes over the parent, invoking state and start/stop tokens of the generic
        // unary context.
        copyFrom(ctx);
    }

    public BaseRuleContext getBase() {
        // Returns the first child that is any BaseRuleContext subclass, or null if there is none.
        return (BaseRuleContext)this.getRuleContext(BaseRuleContext.class, 0);
    }

    @Override
    public void enterRule(ParseTreeListener listener) {
        if(listener instanceof RuleListener) {
            ((RuleListener)listener).enterWrapperRuleContext(this);
        }
    }

    @Override
    public void exitRule(ParseTreeListener listener) {
        if(listener instanceof RuleListener) {
            ((RuleListener)listener).exitWrapperRuleContext(this);
        }
    }

    public Object accept(ParseTreeVisitor visitor) {
        // Visitors other than RuleVisitor walk straight through to the base child.
        return visitor instanceof RuleVisitor ? ((RuleVisitor)visitor).visitWrapperRuleContext(this) : visitor.visitChildren(this);
    }
}
