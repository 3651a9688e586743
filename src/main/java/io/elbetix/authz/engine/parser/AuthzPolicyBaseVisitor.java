/*
 * Supplies a default for every AuthzPolicyVisitor method that walks the node's children through
 * AbstractParseTreeVisitor.visitChildren. A subclass overrides only the rule contexts it must
 * evaluate or convert, and inherits the child walk for the rest, so an unhandled rule still
 * reaches its nested nodes. Child results are not merged. With ANTLR's default aggregateResult,
 * each child's result replaces the one before, so a method returns its last child's result. It
 * returns defaultResult(), which is null by default, when the node has no children or
 * shouldVisitNextChild stops the walk before any child.
 */
package io.elbetix.authz.engine.parser;

import org.antlr.v4.runtime.tree.AbstractParseTreeVisitor;

/**
 * T is the value each visit yields; to get something other than the last child's result
 * everywhere, override aggregateResult or defaultResult once rather than every method.
 */
public class AuthzPolicyBaseVisitor<T> extends AbstractParseTreeVisitor<T> implements AuthzPolicyVisitor<T> {

	/**
	 * Because only the last child's result survives, a subclass that must collect a value from
	 * every child has to override this and loop over the children itself.
	 */
	@Override
	public T visitPolicies(AuthzPolicyParser.PoliciesContext ctx) {
		return visitChildren(ctx);
	}

	/**
	 * Children are visited left to right in tree order, so any state a subclass builds up in
	 * fields during the walk is filled in that order.
	 */
	@Override
	public T visitPolicy(AuthzPolicyParser.PolicyContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitAnnotation(AuthzPolicyParser.AnnotationContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitEffect(AuthzPolicyParser.EffectContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitScope(AuthzPolicyParser.ScopeContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitPrincipalScope(AuthzPolicyParser.PrincipalScopeContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitActionScope(AuthzPolicyParser.ActionScopeContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitResourceScope(AuthzPolicyParser.ResourceScopeContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitScopeConstraint(AuthzPolicyParser.ScopeConstraintContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitActionConstraint(AuthzPolicyParser.ActionConstraintContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitEntityRefList(AuthzPolicyParser.EntityRefListContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitEntityRef(AuthzPolicyParser.EntityRefContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitCondition(AuthzPolicyParser.ConditionContext ctx) {
		return visitChildren(ctx);
	}

	/**
	 * The default visits every child whatever its role, so a subclass that must evaluate only some
	 * of them has to override this and choose the child itself.
	 */
	@Override
	public T visitIfThenElse(AuthzPolicyParser.IfThenElseContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitOrExpr(AuthzPolicyParser.OrExprContext ctx) {
		return visitChildren(ctx);
	}

	/**
	 * A subclass needs an override for a combined result: if the children yield A and then B, the
	 * default returns B alone.
	 */
	@Override
	public T visitOr(AuthzPolicyParser.OrContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitAnd(AuthzPolicyParser.AndContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitComparisonRelation(AuthzPolicyParser.ComparisonRelationContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitHasRelation(AuthzPolicyParser.HasRelationContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitLikeRelation(AuthzPolicyParser.LikeRelationContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitIsRelation(AuthzPolicyParser.IsRelationContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitAddRelation(AuthzPolicyParser.AddRelationContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitRelOp(AuthzPolicyParser.RelOpContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitAdd(AuthzPolicyParser.AddContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitMult(AuthzPolicyParser.MultContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitNotUnary(AuthzPolicyParser.NotUnaryContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitNegUnary(AuthzPolicyParser.NegUnaryContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitMemberUnary(AuthzPolicyParser.MemberUnaryContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitMember(AuthzPolicyParser.MemberContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitFieldAccess(AuthzPolicyParser.FieldAccessContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitMethodCall(AuthzPolicyParser.MethodCallContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitIndexAccess(AuthzPolicyParser.IndexAccessContext ctx) {
		return visitChildren(ctx);
	}

	/**
	 * A token child goes to visitTerminal, which returns defaultResult() (null by default), so
	 * with only tokens beneath it this returns null unless overridden.
	 */
	@Override
	public T visitTrueLit(AuthzPolicyParser.TrueLitContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitFalseLit(AuthzPolicyParser.FalseLitContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitNumberLit(AuthzPolicyParser.NumberLitContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitStringLit(AuthzPolicyParser.StringLitContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitEntityRefPrimary(AuthzPolicyParser.EntityRefPrimaryContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitPrincipalVar(AuthzPolicyParser.PrincipalVarContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitActionVar(AuthzPolicyParser.ActionVarContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitResourceVar(AuthzPolicyParser.ResourceVarContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitContextVar(AuthzPolicyParser.ContextVarContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitFunctionCall(AuthzPolicyParser.FunctionCallContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitVarOrName(AuthzPolicyParser.VarOrNameContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitSlotPrimary(AuthzPolicyParser.SlotPrimaryContext ctx) {
		return visitChildren(ctx);
	}

	/**
	 * When a rule's last child is a token, the default returns that token's null result instead of
	 * the inner node's value, because the last result wins.
	 */
	@Override
	public T visitParenExpr(AuthzPolicyParser.ParenExprContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitSetLit(AuthzPolicyParser.SetLitContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitRecordLit(AuthzPolicyParser.RecordLitContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitSlot(AuthzPolicyParser.SlotContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitExprList(AuthzPolicyParser.ExprListContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitRecordEntries(AuthzPolicyParser.RecordEntriesContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitRecordEntry(AuthzPolicyParser.RecordEntryContext ctx) {
		return visitChildren(ctx);
	}

	/**
	 * A null ctx is not checked here; visitChildren asks the node it receives for its child count.
	 */
	@Override
	public T visitPath(AuthzPolicyParser.PathContext ctx) {
		return visitChildren(ctx);
	}
}
