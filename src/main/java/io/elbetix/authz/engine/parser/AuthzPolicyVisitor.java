package io.elbetix.authz.engine.parser;

import org.antlr.v4.runtime.tree.ParseTreeVisitor;

/**
 * Visitor interface for the parse tree of the authorization policy grammar.
 * <p>
 * Extends {@link ParseTreeVisitor} to place this visitor in the ANTLR4
 * visitor hierarchy.
 */
public interface AuthzPolicyVisitor<T> extends ParseTreeVisitor<T> {

    /** Visit a policies node. */
    T visitPolicies(AuthzPolicyParser.PoliciesContext ctx);

    /** Visit a single policy node. */
    T visitPolicy(AuthzPolicyParser.PolicyContext ctx);

    /** Visit an annotation node. */
    T visitAnnotation(AuthzPolicyParser.AnnotationContext ctx);

    /** Visit an effect node. */
    T visitEffect(AuthzPolicyParser.EffectContext ctx);

    /** Visit a scope declaration node. */
    T visitScope(AuthzPolicyParser.ScopeContext ctx);

    /** Visit a principal scope node. */
    T visitPrincipalScope(AuthzPolicyParser.PrincipalScopeContext ctx);

    /** Visit an action scope node. */
    T visitActionScope(AuthzPolicyParser.ActionScopeContext ctx);

    /** Visit a resource scope node. */
    T visitResourceScope(AuthzPolicyParser.ResourceScopeContext ctx);

    /** Visit a scope constraint node. */
    T visitScopeConstraint(AuthzPolicyParser.ScopeConstraintContext ctx);

    /** Visit an action constraint node. */
    T visitActionConstraint(AuthzPolicyParser.ActionConstraintContext ctx);

    /** Visit an entity reference list node. */
    T visitEntityRefList(AuthzPolicyParser.EntityRefListContext ctx);

    /** Visit an entity reference node. */
    T visitEntityRef(AuthzPolicyParser.EntityRefContext ctx);

    /** Visit a condition clause node. */
    T visitCondition(AuthzPolicyParser.ConditionContext ctx);

    /** Visit an if-then-else expression node. */
    T visitIfThenElse(AuthzPolicyParser.IfThenElseContext ctx);

    /** Visit an or-expression node. */
    T visitOrExpr(AuthzPolicyParser.OrExprContext ctx);

    /** Visit an or node. */
    T visitOr(AuthzPolicyParser.OrContext ctx);

    /** Visit an and node. */
    T visitAnd(AuthzPolicyParser.AndContext ctx);

    /** Visit a comparison relation node. */
    T visitComparisonRelation(AuthzPolicyParser.ComparisonRelationContext ctx);

    /** Visit a has relation node. */
    T visitHasRelation(AuthzPolicyParser.HasRelationContext ctx);

    /** Visit a like relation node. */
    T visitLikeRelation(AuthzPolicyParser.LikeRelationContext ctx);

    /** Visit an is relation node. */
    T visitIsRelation(AuthzPolicyParser.IsRelationContext ctx);

    /** Visit an add relation node. */
    T visitAddRelation(AuthzPolicyParser.AddRelationContext ctx);

    /** Visit a relational operator node. */
    T visitRelOp(AuthzPolicyParser.RelOpContext ctx);

    /** Visit an additive expression node. */
    T visitAdd(AuthzPolicyParser.AddContext ctx);

    /** Visit a multiplicative expression node. */
    T visitMult(AuthzPolicyParser.MultContext ctx);

    /** Visit a not unary node. */
    T visitNotUnary(AuthzPolicyParser.NotUnaryContext ctx);

    /** Visit a neg unary node. */
    T visitNegUnary(AuthzPolicyParser.NegUnaryContext ctx);

    /** Visit a member-unary node. */
    T visitMemberUnary(AuthzPolicyParser.MemberUnaryContext ctx);

    /** Visit a member expression node. */
    T visitMember(AuthzPolicyParser.MemberContext ctx);

    /** Visit a field access node. */
    T visitFieldAccess(AuthzPolicyParser.FieldAccessContext ctx);

    /** Visit a method call node. */
    T visitMethodCall(AuthzPolicyParser.MethodCallContext ctx);

    /** Visit an index access node. */
    T visitIndexAccess(AuthzPolicyParser.IndexAccessContext ctx);

    /** Visit a true literal node. */
    T visitTrueLit(AuthzPolicyParser.TrueLitContext ctx);

    /** Visit a false literal node. */
    T visitFalseLit(AuthzPolicyParser.FalseLitContext ctx);

    /** Visit a number literal node. */
    T visitNumberLit(AuthzPolicyParser.NumberLitContext ctx);

    /** Visit a string literal node. */
    T visitStringLit(AuthzPolicyParser.StringLitContext ctx);

    /** Visit an entity reference primary node. */
    T visitEntityRefPrimary(AuthzPolicyParser.EntityRefPrimaryContext ctx);

    /** Visit a principal variable node. */
    T visitPrincipalVar(AuthzPolicyParser.PrincipalVarContext ctx);

    /** Visit an action variable node. */
    T visitActionVar(AuthzPolicyParser.ActionVarContext ctx);

    /** Visit a resource variable node. */
    T visitResourceVar(AuthzPolicyParser.ResourceVarContext ctx);

    /** Visit a context variable node. */
    T visitContextVar(AuthzPolicyParser.ContextVarContext ctx);

    /** Visit a function call node. */
    T visitFunctionCall(AuthzPolicyParser.FunctionCallContext ctx);

    /** Visit a variable or name node. */
    T visitVarOrName(AuthzPolicyParser.VarOrNameContext ctx);

    /** Visit a slot primary node. */
    T visitSlotPrimary(AuthzPolicyParser.SlotPrimaryContext ctx);

    /** Visit a parenthesised expression node. */
    T visitParenExpr(AuthzPolicyParser.ParenExprContext ctx);

    /** Visit a set literal node. */
    T visitSetLit(AuthzPolicyParser.SetLitContext ctx);

    /** Visit a record literal node. */
    T visitRecordLit(AuthzPolicyParser.RecordLitContext ctx);

    /** Visit a slot node. */
    T visitSlot(AuthzPolicyParser.SlotContext ctx);

    /** Visit an expression list node. */
    T visitExprList(AuthzPolicyParser.ExprListContext ctx);

    /** Visit a record entries node. */
    T visitRecordEntries(AuthzPolicyParser.RecordEntriesContext ctx);

    /** Visit a record entry node. */
    T visitRecordEntry(AuthzPolicyParser.RecordEntryContext ctx);

    /** Visit a path node. */
    T visitPath(AuthzPolicyParser.PathContext ctx);
}
