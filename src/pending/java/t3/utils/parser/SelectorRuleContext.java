/*
 * Labeled alternative of the base rule that can hold a DocsView, a HandlerEntry and tokens of
 * types 59 and 118. Each is fetched as the first matching child or null, and callbacks go to the
 * selector hooks of RuleListener and RuleVisitor.
 */
package t3.utils.parser;

import org.antlr.v4.runtime.tree.ParseTreeListener;
import org.antlr.v4.runtime.tree.ParseTreeVisitor;
import org.antlr.v4.runtime.tree.TerminalNode;

public class SelectorRuleContext extends BaseRuleContext {

    public SelectorRuleContext(BaseRuleContext ctx) {
        // copyFrom moves the generic base context's parent, invoking state and start/stop tokens
        // onto this node. getRuleIndex comes from BaseRuleContext.
        copyFrom(ctx);
    }

    public DocsView getDocsView() {
        return (DocsView)this.getRuleContext(DocsView.class, 0);
    }

    public TerminalNode getLeftParen() {
        // Null if there is no child token of type 59. getRightParen checks type 118 on its own.
        return this.getToken(59, 0);
    }

    public HandlerEntry getHandlerEntry() {
        return (HandlerEntry)this.getRuleContext(HandlerEntry.class, 0);
    }

    public TerminalNode getRightParen() {
        return this.getToken(118, 0);
    }

    @Override
    public void enterRule(ParseTreeListener listener) {
        if(listener instanceof RuleListener) {
            ((RuleListener)listener).enterSelectorRuleContext(this);
        }
    }

    @Override
    public void exitRule(ParseTreeListener listener) {
        if(listener instanceof RuleListener) {
            ((RuleListener)listener).exitSelectorRuleContext(this);
        }
    }

    public Object accept(ParseTreeVisitor visitor) {
        // Visitors other than RuleVisitor still reach both optional children through
        // visitChildren.
        return visitor instanceof RuleVisitor ? ((RuleVisitor)visitor).visitSelectorRuleContext(this) : visitor.visitChildren(this);
    }
}
