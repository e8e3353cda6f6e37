/*
 * Parse-tree node for the rule with index 3, holding two bracket tokens and an element list.
 * Getters return the first matching child or null, and callbacks go to the value-specific
 * RuleListener and RuleVisitor hooks.
 */
package t3.utils.parser;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ParseTreeListener;
import org.antlr.v4.runtime.tree.ParseTreeVisitor;
import org.antlr.v4.runtime.tree.TerminalNode;

public class ValueRuleContext extends ParserRuleContext {

    public ValueRuleContext(ParserRuleContext ctx, int state) {
        // Stores the parent context and invoking state through the ParserRuleContext constructor.
        super(ctx, state);
    }

    public TerminalNode getLeftBracket() {
        return this.getToken(9, 0);
    }

    public TerminalNode getRightBracket() {
        return this.getToken(11, 0);
    }

    public ElementListRuleContext getElementList() {
        // Null if there is no ElementListRuleContext child. This is checked independently of the
        // bracket getters, so callers must test it even when both brackets are present.
        return (ElementListRuleContext)this.getRuleContext(ElementListRuleContext.class, 0);
    }

    @Override
    public int getRuleIndex() {
        // Fixed index ANTLR uses to identify this rule, for example for its name in toStringTree
        // output.
        return 3;
    }

    @Override
    public void enterRule(ParseTreeListener listener) {
        if(listener instanceof RuleListener) {
            ((RuleListener)listener).enterValueRuleContext(this);
        }
    }

    @Override
    public void exitRule(ParseTreeListener listener) {
        if(listener instanceof RuleListener) {
            ((RuleListener)listener).exitValueRuleContext(this);
        }
    }

    public Object accept(ParseTreeVisitor visitor) {
        return visitor instanceof RuleVisitor ? ((RuleVisitor)visitor).visitValueRuleContext(this) : visitor.visitChildren(this);
    }
}
