/*
 * Parse-tree node for a declaration rule whose children may include two keyword tokens, an
 * identifier, a declaration type, a semicolon, a body and a tail. Each getter picks the first
 * child of its kind or returns null. Listener and visitor calls go to the declaration-specific
 * RuleListener and RuleVisitor hooks.
 */
package t3.utils.parser;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ParseTreeListener;
import org.antlr.v4.runtime.tree.ParseTreeVisitor;
import org.antlr.v4.runtime.tree.TerminalNode;

public class DeclarationRuleContext extends ParserRuleContext {

    public DeclarationRuleContext(ParserRuleContext ctx, int state) {
        // The parser passes the parent context and the state it was invoked from, and
        // ParserRuleContext stores both.
        super(ctx, state);
    }

    public TerminalNode getKeywordA() {
        // Returns null unless there is a child token of type 60. getKeywordB checks type 61 on its
        // own, so each of the two must be tested separately.
        return this.getToken(60, 0);
    }

    public TerminalNode getKeywordB() {
        return this.getToken(61, 0);
    }

    public TerminalNode getIdentifier() {
        return this.getToken(131, 0);
    }

    public DeclarationTypeRuleContext getDeclarationType() {
        return (DeclarationTypeRuleContext)this.getRuleContext(DeclarationTypeRuleContext.class, 0);
    }

    public TerminalNode getSemicolon() {
        return this.getToken(4, 0);
    }

    public DeclarationBodyRuleContext getDeclarationBody() {
        // Null if there is no DeclarationBodyRuleContext child, in which case getSemicolon may be
        // the only thing that ends the declaration.
        return (DeclarationBodyRuleContext)this.getRuleContext(DeclarationBodyRuleContext.class, 0);
    }

    public DeclarationTailRuleContext getDeclarationTail() {
        return (DeclarationTailRuleContext)this.getRuleContext(DeclarationTailRuleContext.class, 0);
    }

    @Override
    public int getRuleIndex() {
        // Rule index 70 identifies this rule to ANTLR, for example when toStringTree looks up the
        // rule name.
        return 70;
    }

    @Override
    public void enterRule(ParseTreeListener listener) {
        if(listener instanceof RuleListener) {
            ((RuleListener)listener).enterDeclarationRuleContext(this);
        }
    }

    @Override
    public void exitRule(ParseTreeListener listener) {
        if(listener instanceof RuleListener) {
            ((RuleListener)listener).exitDeclarationRuleContext(this);
        }
    }

    public Object accept(ParseTreeVisitor visitor) {
        // Visitors other than RuleVisitor fall back to visiting the children generically.
        return visitor instanceof RuleVisitor ? ((RuleVisitor)visitor).visitDeclarationRuleContext(this) : visitor.visitChildren(this);
    }
}
