/*
 * Implements every RuleListener callback with an empty body, so an instance can be handed to
 * ANTLR's ParseTreeWalker without any effect. For each rule node the walker first calls
 * enterEveryRule. It then calls the node's enterRule, which for the context classes here casts to
 * RuleListener and calls the matching enterX hook. Next it walks the children, sending tokens to
 * visitTerminal and error nodes to visitErrorNode. Finally it calls the node's exitX hook and then
 * exitEveryRule. The class has no fields, so one instance can be reused across walks.
 */
package t3.utils.parser;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ErrorNode;
import org.antlr.v4.runtime.tree.TerminalNode;

// No-op RuleListener; subclasses override only the callbacks they need.
public class EmptyRuleListener implements RuleListener {
    /**
     * For the context classes here the argument is the node itself (they pass this), so an
     * override can read its getters, parent link and start/stop tokens directly.
     */
    @Override
    public void enterAskQuestionRequest(AskQuestionRequest node) {
    }

    @Override
    public void enterStatementRuleContext(StatementRuleContext node) {
    }

    /**
     * Call-target nodes are children of CallRuleContext, so this fires between
     * enterCallRuleContext and exitCallRuleContext for the same call.
     */
    @Override
    public void enterCallTargetRuleContext(CallTargetRuleContext node) {
    }

    /**
     * Reached from ValueRuleContext.enterRule. The bracket tokens of that node arrive at
     * visitTerminal, not at any node-specific hook.
     */
    @Override
    public void enterValueRuleContext(ValueRuleContext node) {
    }

    /**
     * Element lists are children of ValueRuleContext, so this runs after enterValueRuleContext and
     * before the matching exitValueRuleContext.
     */
    @Override
    public void enterElementListRuleContext(ElementListRuleContext node) {
    }

    @Override
    public void enterDocsController(DocsController node) {
    }

    @Override
    public void enterResponseHandle(ResponseHandle node) {
    }

    @Override
    public void enterBlockRuleContext(BlockRuleContext node) {
    }

    @Override
    public void enterAppWindowHolder(AppWindowHolder node) {
    }

    @Override
    public void enterKeyConverterListener(KeyConverterListener node) {
    }

    @Override
    public void enterPrivateKeyListener(PrivateKeyListener node) {
    }

    @Override
    public void enterClipboardField(ClipboardField node) {
    }

    @Override
    public void enterLiteralRuleContext(LiteralRuleContext node) {
    }

    @Override
    public void enterIdentifierRuleContext(IdentifierRuleContext node) {
    }

    @Override
    public void enterTypeRuleContext(TypeRuleContext node) {
    }

    @Override
    public void enterCollectionReportWindow(CollectionReportWindow node) {
    }

    @Override
    public void enterParameterRuleContext(ParameterRuleContext node) {
    }

    /**
     * Call-suffix nodes are children of CallRuleContext, so this hook fires inside the enter/exit
     * pair for that call.
     */
    @Override
    public void enterCallSuffixRuleContext(CallSuffixRuleContext node) {
    }

    @Override
    public void enterAssignmentRuleContext(AssignmentRuleContext node) {
    }

    @Override
    public void enterMenuEntry(MenuEntry node) {
    }

    @Override
    public void enterConditionRuleContext(ConditionRuleContext node) {
    }

    @Override
    public void enterResponseCallback(ResponseCallback node) {
    }

    @Override
    public void enterLoopRuleContext(LoopRuleContext node) {
    }

    @Override
    public void enterReturnRuleContext(ReturnRuleContext node) {
    }

    @Override
    public void enterImportRuleContext(ImportRuleContext node) {
    }

    @Override
    public void enterModifierRuleContext(ModifierRuleContext node) {
    }

    /**
     * Reached from CallRuleContext.enterRule. The node's getters return null for any child that
     * this call form lacks, so an override must check each one before using it.
     */
    @Override
    public void enterCallRuleContext(CallRuleContext node) {
    }

    @Override
    public void enterAnnotationRuleContext(AnnotationRuleContext node) {
    }

    @Override
    public void enterOperatorRuleContext(OperatorRuleContext node) {
    }

    @Override
    public void enterCopyPlan(CopyPlan node) {
    }

    @Override
    public void enterFlagStringDecoder(FlagStringDecoder node) {
    }

    @Override
    public void enterComparisonRuleContext(ComparisonRuleContext node) {
    }

    @Override
    public void enterSelectionMode(SelectionMode node) {
    }

    @Override
    public void enterLogicalRuleContext(LogicalRuleContext node) {
    }

    @Override
    public void enterCopyTaskContext(CopyTaskContext node) {
    }

    @Override
    public void enterCopyProgressRunner(CopyProgressRunner node) {
    }

    @Override
    public void enterProgressJob(ProgressJob node) {
    }

    @Override
    public void enterTernaryRuleContext(TernaryRuleContext node) {
    }

    @Override
    public void enterCastRuleContext(CastRuleContext node) {
    }

    @Override
    public void enterTabNode(TabNode node) {
    }

    @Override
    public void enterIndexRuleContext(IndexRuleContext node) {
    }

    @Override
    public void enterChatTranscript(ChatTranscript node) {
    }

    @Override
    public void enterMemberRuleContext(MemberRuleContext node) {
    }

    @Override
    public void enterLambdaRuleContext(LambdaRuleContext node) {
    }

    @Override
    public void enterArrayRuleContext(ArrayRuleContext node) {
    }

    @Override
    public void enterMapRuleContext(MapRuleContext node) {
    }

    @Override
    public void enterCallbackSink(CallbackSink node) {
    }

    @Override
    public void enterLayoutContainer(LayoutContainer node) {
    }

    @Override
    public void enterPairRuleContext(PairRuleContext node) {
    }

    @Override
    public void enterStringRuleContext(StringRuleContext node) {
    }

    @Override
    public void enterNumberRuleContext(NumberRuleContext node) {
    }

    /**
     * Reached from ArgumentRuleContext.enterRule. The enter and exit calls for one node bracket
     * every callback for its descendants, so state pushed here can be popped in
     * exitArgumentRuleContext.
     */
    @Override
    public void enterArgumentRuleContext(ArgumentRuleContext node) {
    }

    /**
     * Argument lists are children of ArgumentRuleContext, so this fires while the enclosing
     * argument node is still open.
     */
    @Override
    public void enterArgumentListRuleContext(ArgumentListRuleContext node) {
    }

    @Override
    public void enterCopyJob(CopyJob node) {
    }

    @Override
    public void enterBooleanRuleContext(BooleanRuleContext node) {
    }

    @Override
    public void enterNullRuleContext(NullRuleContext node) {
    }

    @Override
    public void enterGroupRuleContext(GroupRuleContext node) {
    }

    @Override
    public void enterSequenceRuleContext(SequenceRuleContext node) {
    }

    @Override
    public void enterAlternativeRuleContext(AlternativeRuleContext node) {
    }

    @Override
    public void enterOptionRuleContext(OptionRuleContext node) {
    }

    @Override
    public void enterConnectionCapabilities(ConnectionCapabilities node) {
    }

    @Override
    public void enterRefreshableTab(RefreshableTab node) {
    }

    @Override
    public void enterRangeRuleContext(RangeRuleContext node) {
    }

    @Override
    public void enterErrorDetails(ErrorDetails node) {
    }

    @Override
    public void enterSaveableTab(SaveableTab node) {
    }

    @Override
    public void enterWindowContext2(WindowContext2 node) {
    }

    @Override
    public void enterSchemaFormatter(SchemaFormatter node) {
    }

    @Override
    public void enterStrings2(Strings2 node) {
    }

    @Override
    public void enterClosePromptKind(ClosePromptKind node) {
    }

    @Override
    public void enterIncompatibleMessages(IncompatibleMessages node) {
    }

    @Override
    public void enterPatternRuleContext(PatternRuleContext node) {
    }

    @Override
    public void enterFilterRuleContext(FilterRuleContext node) {
    }

    @Override
    public void enterClauseRuleContext(ClauseRuleContext node) {
    }

    /**
     * Call-arguments nodes are children of CallRuleContext; this fires after enterCallRuleContext
     * for the same call.
     */
    @Override
    public void enterCallArgumentsRuleContext(CallArgumentsRuleContext node) {
    }

    @Override
    public void enterQueryRuleContext(QueryRuleContext node) {
    }

    @Override
    public void enterProgramRuleContext(ProgramRuleContext node) {
    }

    @Override
    public void enterFieldRuleContext(FieldRuleContext node) {
    }

    @Override
    public void enterLinkHelper(LinkHelper node) {
    }

    /**
     * The operand from getUnary may itself be a PrefixRuleContext, so this hook can fire several
     * times along one chain, outermost prefix first.
     */
    @Override
    public void enterPrefixRuleContext(PrefixRuleContext node) {
    }

    @Override
    public void enterTabCloseState(TabCloseState fragment) {
    }

    @Override
    public void enterMethodRuleContext(MethodRuleContext node) {
    }

    @Override
    public void enterConnectionId(ConnectionId node) {
    }

    @Override
    public void enterClassRuleContext(ClassRuleContext node) {
    }

    @Override
    public void enterInterfaceRuleContext(InterfaceRuleContext node) {
    }

    @Override
    public void enterEnumRuleContext(EnumRuleContext node) {
    }

    @Override
    public void enterShellResolver(ShellResolver node) {
    }

    @Override
    public void enterConstantRuleContext(ConstantRuleContext node) {
    }

    @Override
    public void enterVariableRuleContext(VariableRuleContext node) {
    }

    /**
     * Reached from WrapperRuleContext.enterRule. The walker then descends into the node's
     * BaseRuleContext child, which may be a SelectorRuleContext.
     */
    @Override
    public void enterWrapperRuleContext(WrapperRuleContext node) {
    }

    @Override
    public void enterThrowRuleContext(ThrowRuleContext node) {
    }

    @Override
    public void enterEditorView(EditorView node) {
    }

    @Override
    public void enterNewTabOpener(NewTabOpener node) {
    }

    @Override
    public void enterCloseTabListener(CloseTabListener node) {
    }

    @Override
    public void enterTryRuleContext(TryRuleContext node) {
    }

    @Override
    public void enterDeleteOwner(DeleteOwner node) {
    }

    @Override
    public void enterViewerState(ViewerState node) {
    }

    @Override
    public void enterComposeDependencies(ComposeDependencies node) {
    }

    @Override
    public void enterCatchRuleContext(CatchRuleContext node) {
    }

    @Override
    public void enterExportTarget(ExportTarget node) {
    }

    @Override
    public void enterDocumentsView(DocumentsView node) {
    }

    @Override
    public void enterSwitchRuleContext(SwitchRuleContext node) {
    }

    @Override
    public void enterMoveHelper(MoveHelper node) {
    }

    @Override
    public void enterApplyAction(ApplyAction node) {
    }

    @Override
    public void enterCaseRuleContext(CaseRuleContext node) {
    }

    @Override
    public void enterDefaultRuleContext(DefaultRuleContext node) {
    }

    @Override
    public void enterBreakRuleContext(BreakRuleContext node) {
    }

    @Override
    public void enterResolutionState(ResolutionState node) {
    }

    @Override
    public void enterContinueRuleContext(ContinueRuleContext node) {
    }

    @Override
    public void enterValidatorUtil(ValidatorUtil node) {
    }

    @Override
    public void enterLabelRuleContext(LabelRuleContext node) {
    }

    @Override
    public void enterPrimaryRuleContext(PrimaryRuleContext node) {
    }

    @Override
    public void enterAdditiveRuleContext(AdditiveRuleContext node) {
    }

    @Override
    public void enterMultiplicativeRuleContext(MultiplicativeRuleContext node) {
    }

    @Override
    public void enterShiftRuleContext(ShiftRuleContext node) {
    }

    @Override
    public void enterConnectionContext(ConnectionContext node) {
    }

    @Override
    public void enterEqualityRuleContext(EqualityRuleContext node) {
    }

    @Override
    public void enterRelationalRuleContext(RelationalRuleContext node) {
    }

    @Override
    public void enterBitwiseRuleContext(BitwiseRuleContext node) {
    }

    @Override
    public void enterConcatRuleContext(ConcatRuleContext node) {
    }

    @Override
    public void enterNegationRuleContext(NegationRuleContext node) {
    }

    @Override
    public void enterInstanceCheckRuleContext(InstanceCheckRuleContext node) {
    }

    @Override
    public void enterApplyPlanner(ApplyPlanner node) {
    }

    @Override
    public void enterNewRuleContext(NewRuleContext node) {
    }

    @Override
    public void enterAppWindow(AppWindow node) {
    }

    /**
     * Reached from SelectorRuleContext.enterRule. Its DocsView and HandlerEntry children, where
     * present, are walked only after this call returns.
     */
    @Override
    public void enterSelectorRuleContext(SelectorRuleContext node) {
    }

    @Override
    public void enterDocsView(DocsView node) {
    }

    @Override
    public void enterHandlerEntry(HandlerEntry node) {
    }

    @Override
    public void enterQualifiedNameRuleContext(QualifiedNameRuleContext node) {
    }

    /**
     * Reached from DeclarationRuleContext.enterRule. The identifier, keyword and semicolon tokens
     * of that node go to visitTerminal between this call and exitDeclarationRuleContext.
     */
    @Override
    public void enterDeclarationRuleContext(DeclarationRuleContext node) {
    }

    /**
     * Declaration-type, body and tail nodes are children of DeclarationRuleContext, so their hooks
     * all fall inside that node's enter/exit pair.
     */
    @Override
    public void enterDeclarationTypeRuleContext(DeclarationTypeRuleContext node) {
    }

    @Override
    public void enterSelectionCopyHelper(SelectionCopyHelper node) {
    }

    @Override
    public void enterDeclarationBodyRuleContext(DeclarationBodyRuleContext node) {
    }

    @Override
    public void enterDeclarationTailRuleContext(DeclarationTailRuleContext node) {
    }

    @Override
    public void enterExportRuleContext(ExportRuleContext node) {
    }

    @Override
    public void enterSelectionHost(SelectionHost node) {
    }

    @Override
    public void enterChatPanel(ChatPanel node) {
    }

    /**
     * Expression nodes appear as children of ArgumentRuleContext and CallRuleContext, so this runs
     * after the enter hook of such a parent.
     */
    @Override
    public void enterExpressionRuleContext(ExpressionRuleContext node) {
    }

    @Override
    public void enterChatView(ChatView node) {
    }

    @Override
    public void enterAliasRuleContext(AliasRuleContext node) {
    }

    @Override
    public void enterParenthesizedRuleContext(ParenthesizedRuleContext node) {
    }

    @Override
    public void enterViewContext(ViewContext node) {
    }

    /**
     * Exit hooks run only after every descendant of the node has been entered and exited, which
     * makes them the natural place to combine results gathered from the children.
     */
    @Override
    public void exitAskQuestionRequest(AskQuestionRequest node) {
    }

    @Override
    public void exitStatementRuleContext(StatementRuleContext node) {
    }

    @Override
    public void exitCallTargetRuleContext(CallTargetRuleContext node) {
    }

    /**
     * By this point the element list and both bracket tokens of the value node have already been
     * walked.
     */
    @Override
    public void exitValueRuleContext(ValueRuleContext node) {
    }

    @Override
    public void exitElementListRuleContext(ElementListRuleContext node) {
    }

    @Override
    public void exitDocsController(DocsController node) {
    }

    @Override
    public void exitResponseHandle(ResponseHandle node) {
    }

    @Override
    public void exitBlockRuleContext(BlockRuleContext node) {
    }

    @Override
    public void exitAppWindowHolder(AppWindowHolder node) {
    }

    @Override
    public void exitKeyConverterListener(KeyConverterListener node) {
    }

    @Override
    public void exitPrivateKeyListener(PrivateKeyListener node) {
    }

    @Override
    public void exitClipboardField(ClipboardField node) {
    }

    @Override
    public void exitLiteralRuleContext(LiteralRuleContext node) {
    }

    @Override
    public void exitIdentifierRuleContext(IdentifierRuleContext node) {
    }

    @Override
    public void exitTypeRuleContext(TypeRuleContext node) {
    }

    @Override
    public void exitCollectionReportWindow(CollectionReportWindow node) {
    }

    @Override
    public void exitParameterRuleContext(ParameterRuleContext node) {
    }

    @Override
    public void exitCallSuffixRuleContext(CallSuffixRuleContext node) {
    }

    @Override
    public void exitAssignmentRuleContext(AssignmentRuleContext node) {
    }

    @Override
    public void exitMenuEntry(MenuEntry node) {
    }

    @Override
    public void exitConditionRuleContext(ConditionRuleContext node) {
    }

    @Override
    public void exitResponseCallback(ResponseCallback node) {
    }

    @Override
    public void exitLoopRuleContext(LoopRuleContext node) {
    }

    @Override
    public void exitReturnRuleContext(ReturnRuleContext node) {
    }

    @Override
    public void exitImportRuleContext(ImportRuleContext node) {
    }

    @Override
    public void exitModifierRuleContext(ModifierRuleContext node) {
    }

    /**
     * Fires after the call's arguments, target, prefix and suffix subtrees have all finished, so
     * anything recorded in their exit hooks is available here.
     */
    @Override
    public void exitCallRuleContext(CallRuleContext node) {
    }

    @Override
    public void exitAnnotationRuleContext(AnnotationRuleContext node) {
    }

    @Override
    public void exitOperatorRuleContext(OperatorRuleContext node) {
    }

    @Override
    public void exitCopyPlan(CopyPlan node) {
    }

    @Override
    public void exitFlagStringDecoder(FlagStringDecoder node) {
    }

    @Override
    public void exitComparisonRuleContext(ComparisonRuleContext node) {
    }

    @Override
    public void exitSelectionMode(SelectionMode node) {
    }

    @Override
    public void exitLogicalRuleContext(LogicalRuleContext node) {
    }

    @Override
    public void exitCopyTaskContext(CopyTaskContext node) {
    }

    @Override
    public void exitCopyProgressRunner(CopyProgressRunner node) {
    }

    @Override
    public void exitProgressJob(ProgressJob node) {
    }

    @Override
    public void exitTernaryRuleContext(TernaryRuleContext node) {
    }

    @Override
    public void exitCastRuleContext(CastRuleContext node) {
    }

    @Override
    public void exitTabNode(TabNode node) {
    }

    @Override
    public void exitIndexRuleContext(IndexRuleContext node) {
    }

    @Override
    public void exitChatTranscript(ChatTranscript node) {
    }

    @Override
    public void exitMemberRuleContext(MemberRuleContext node) {
    }

    @Override
    public void exitLambdaRuleContext(LambdaRuleContext node) {
    }

    @Override
    public void exitArrayRuleContext(ArrayRuleContext node) {
    }

    @Override
    public void exitMapRuleContext(MapRuleContext node) {
    }

    @Override
    public void exitCallbackSink(CallbackSink node) {
    }

    @Override
    public void exitLayoutContainer(LayoutContainer node) {
    }

    @Override
    public void exitPairRuleContext(PairRuleContext node) {
    }

    @Override
    public void exitStringRuleContext(StringRuleContext node) {
    }

    @Override
    public void exitNumberRuleContext(NumberRuleContext node) {
    }

    /**
     * Pops whatever enterArgumentRuleContext pushed. Any nested argument list below this node has
     * already exited by now.
     */
    @Override
    public void exitArgumentRuleContext(ArgumentRuleContext node) {
    }

    @Override
    public void exitArgumentListRuleContext(ArgumentListRuleContext node) {
    }

    @Override
    public void exitCopyJob(CopyJob node) {
    }

    @Override
    public void exitBooleanRuleContext(BooleanRuleContext node) {
    }

    @Override
    public void exitNullRuleContext(NullRuleContext node) {
    }

    @Override
    public void exitGroupRuleContext(GroupRuleContext node) {
    }

    @Override
    public void exitSequenceRuleContext(SequenceRuleContext node) {
    }

    @Override
    public void exitAlternativeRuleContext(AlternativeRuleContext node) {
    }

    @Override
    public void exitOptionRuleContext(OptionRuleContext node) {
    }

    @Override
    public void exitConnectionCapabilities(ConnectionCapabilities node) {
    }

    @Override
    public void exitRefreshableTab(RefreshableTab node) {
    }

    @Override
    public void exitRangeRuleContext(RangeRuleContext node) {
    }

    @Override
    public void exitErrorDetails(ErrorDetails node) {
    }

    @Override
    public void exitSaveableTab(SaveableTab node) {
    }

    @Override
    public void exitWindowContext2(WindowContext2 node) {
    }

    @Override
    public void exitSchemaFormatter(SchemaFormatter node) {
    }

    @Override
    public void exitStrings2(Strings2 node) {
    }

    @Override
    public void exitClosePromptKind(ClosePromptKind node) {
    }

    @Override
    public void exitIncompatibleMessages(IncompatibleMessages node) {
    }

    @Override
    public void exitPatternRuleContext(PatternRuleContext node) {
    }

    @Override
    public void exitFilterRuleContext(FilterRuleContext node) {
    }

    @Override
    public void exitClauseRuleContext(ClauseRuleContext node) {
    }

    @Override
    public void exitCallArgumentsRuleContext(CallArgumentsRuleContext node) {
    }

    @Override
    public void exitQueryRuleContext(QueryRuleContext node) {
    }

    @Override
    public void exitProgramRuleContext(ProgramRuleContext node) {
    }

    @Override
    public void exitFieldRuleContext(FieldRuleContext node) {
    }

    @Override
    public void exitLinkHelper(LinkHelper node) {
    }

    /**
     * In a chain of prefixes the exits run innermost first, the reverse of the
     * enterPrefixRuleContext order.
     */
    @Override
    public void exitPrefixRuleContext(PrefixRuleContext node) {
    }

    @Override
    public void exitTabCloseState(TabCloseState fragment) {
    }

    @Override
    public void exitMethodRuleContext(MethodRuleContext node) {
    }

    @Override
    public void exitConnectionId(ConnectionId node) {
    }

    @Override
    public void exitClassRuleContext(ClassRuleContext node) {
    }

    @Override
    public void exitInterfaceRuleContext(InterfaceRuleContext node) {
    }

    @Override
    public void exitEnumRuleContext(EnumRuleContext node) {
    }

    @Override
    public void exitShellResolver(ShellResolver node) {
    }

    @Override
    public void exitConstantRuleContext(ConstantRuleContext node) {
    }

    @Override
    public void exitVariableRuleContext(VariableRuleContext node) {
    }

    /**
     * Runs after the base child, and any selector inside it, has exited.
     */
    @Override
    public void exitWrapperRuleContext(WrapperRuleContext node) {
    }

    @Override
    public void exitThrowRuleContext(ThrowRuleContext node) {
    }

    @Override
    public void exitEditorView(EditorView node) {
    }

    @Override
    public void exitNewTabOpener(NewTabOpener node) {
    }

    @Override
    public void exitCloseTabListener(CloseTabListener node) {
    }

    @Override
    public void exitTryRuleContext(TryRuleContext node) {
    }

    @Override
    public void exitDeleteOwner(DeleteOwner node) {
    }

    @Override
    public void exitViewerState(ViewerState node) {
    }

    @Override
    public void exitComposeDependencies(ComposeDependencies node) {
    }

    @Override
    public void exitCatchRuleContext(CatchRuleContext node) {
    }

    @Override
    public void exitExportTarget(ExportTarget node) {
    }

    @Override
    public void exitDocumentsView(DocumentsView node) {
    }

    @Override
    public void exitSwitchRuleContext(SwitchRuleContext node) {
    }

    @Override
    public void exitMoveHelper(MoveHelper node) {
    }

    @Override
    public void exitApplyAction(ApplyAction node) {
    }

    @Override
    public void exitCaseRuleContext(CaseRuleContext node) {
    }

    @Override
    public void exitDefaultRuleContext(DefaultRuleContext node) {
    }

    @Override
    public void exitBreakRuleContext(BreakRuleContext node) {
    }

    @Override
    public void exitResolutionState(ResolutionState node) {
    }

    @Override
    public void exitContinueRuleContext(ContinueRuleContext node) {
    }

    @Override
    public void exitValidatorUtil(ValidatorUtil node) {
    }

    @Override
    public void exitLabelRuleContext(LabelRuleContext node) {
    }

    @Override
    public void exitPrimaryRuleContext(PrimaryRuleContext node) {
    }

    @Override
    public void exitAdditiveRuleContext(AdditiveRuleContext node) {
    }

    @Override
    public void exitMultiplicativeRuleContext(MultiplicativeRuleContext node) {
    }

    @Override
    public void exitShiftRuleContext(ShiftRuleContext node) {
    }

    @Override
    public void exitConnectionContext(ConnectionContext node) {
    }

    @Override
    public void exitEqualityRuleContext(EqualityRuleContext node) {
    }

    @Override
    public void exitRelationalRuleContext(RelationalRuleContext node) {
    }

    @Override
    public void exitBitwiseRuleContext(BitwiseRuleContext node) {
    }

    @Override
    public void exitConcatRuleContext(ConcatRuleContext node) {
    }

    @Override
    public void exitNegationRuleContext(NegationRuleContext node) {
    }

    @Override
    public void exitInstanceCheckRuleContext(InstanceCheckRuleContext node) {
    }

    @Override
    public void exitApplyPlanner(ApplyPlanner node) {
    }

    @Override
    public void exitNewRuleContext(NewRuleContext node) {
    }

    @Override
    public void exitAppWindow(AppWindow node) {
    }

    /**
     * The DocsView and HandlerEntry subtrees of the selector node are finished before this call.
     */
    @Override
    public void exitSelectorRuleContext(SelectorRuleContext node) {
    }

    @Override
    public void exitDocsView(DocsView node) {
    }

    @Override
    public void exitHandlerEntry(HandlerEntry node) {
    }

    @Override
    public void exitQualifiedNameRuleContext(QualifiedNameRuleContext node) {
    }

    /**
     * Runs after the type, body and tail subtrees have exited, so an override can see the whole
     * declaration at once.
     */
    @Override
    public void exitDeclarationRuleContext(DeclarationRuleContext node) {
    }

    @Override
    public void exitDeclarationTypeRuleContext(DeclarationTypeRuleContext node) {
    }

    @Override
    public void exitSelectionCopyHelper(SelectionCopyHelper node) {
    }

    @Override
    public void exitDeclarationBodyRuleContext(DeclarationBodyRuleContext node) {
    }

    @Override
    public void exitDeclarationTailRuleContext(DeclarationTailRuleContext node) {
    }

    @Override
    public void exitExportRuleContext(ExportRuleContext node) {
    }

    @Override
    public void exitSelectionHost(SelectionHost node) {
    }

    @Override
    public void exitChatPanel(ChatPanel node) {
    }

    /**
     * Runs before the exit hook of the ArgumentRuleContext or CallRuleContext that holds this
     * expression.
     */
    @Override
    public void exitExpressionRuleContext(ExpressionRuleContext node) {
    }

    @Override
    public void exitChatView(ChatView node) {
    }

    @Override
    public void exitAliasRuleContext(AliasRuleContext node) {
    }

    @Override
    public void exitParenthesizedRuleContext(ParenthesizedRuleContext node) {
    }

    /**
     * This is the last node-specific hook. None of the hooks return a value, so a subclass that
     * needs results must keep them in its own fields.
     */
    @Override
    public void exitViewContext(ViewContext node) {
    }

    /**
     * The walker calls this for every rule node just before the node-specific enter hook. That
     * includes node types whose enterRule ignores listeners that are not a RuleListener, so an
     * override here sees every rule.
     */
    @Override
    public void enterEveryRule(ParserRuleContext node) {
    }

    /**
     * Receives each token leaf, such as the comma of ArgumentRuleContext or the parentheses of
     * CallRuleContext. The leaf's type can be read with node.getSymbol().getType().
     */
    @Override
    public void visitTerminal(TerminalNode node) {
    }

    /**
     * Receives the error nodes the parser adds while recovering from a syntax error. Left empty, a
     * walk over a tree with errors reports nothing about them.
     */
    @Override
    public void visitErrorNode(ErrorNode node) {
    }

    /**
     * Called after the node-specific exit hook, so an override here sees each node last, after all
     * its children and its own exit callback.
     */
    @Override
    public void exitEveryRule(ParserRuleContext node) {

    }


}
