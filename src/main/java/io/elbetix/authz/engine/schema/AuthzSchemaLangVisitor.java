package io.elbetix.authz.engine.schema;

import org.antlr.v4.runtime.tree.ParseTreeVisitor;

/**
 * This interface defines a complete generic visitor for a parse tree produced by {@link
 * AuthzSchemaLangParser}.
 *
 * @param <T> The return type of the visit operation. Use {@link Void} for operations with no return
 *     type.
 */
public interface AuthzSchemaLangVisitor<T> extends ParseTreeVisitor<T> {
  /**
   * Visit a parse tree produced by {@link AuthzSchemaLangParser#schema}.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitSchema(AuthzSchemaLangParser.SchemaContext ctx);

  /**
   * Visit a parse tree produced by {@link AuthzSchemaLangParser#declaration}.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitDeclaration(AuthzSchemaLangParser.DeclarationContext ctx);

  /**
   * Visit a parse tree produced by {@link AuthzSchemaLangParser#namespaceDecl}.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitNamespaceDecl(AuthzSchemaLangParser.NamespaceDeclContext ctx);

  /**
   * Visit a parse tree produced by {@link AuthzSchemaLangParser#entityDecl}.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitEntityDecl(AuthzSchemaLangParser.EntityDeclContext ctx);

  /**
   * Visit a parse tree produced by {@link AuthzSchemaLangParser#memberOf}.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitMemberOf(AuthzSchemaLangParser.MemberOfContext ctx);

  /**
   * Visit a parse tree produced by {@link AuthzSchemaLangParser#entityBody}.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitEntityBody(AuthzSchemaLangParser.EntityBodyContext ctx);

  /**
   * Visit a parse tree produced by {@link AuthzSchemaLangParser#tagsDecl}.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitTagsDecl(AuthzSchemaLangParser.TagsDeclContext ctx);

  /**
   * Visit a parse tree produced by {@link AuthzSchemaLangParser#enumDecl}.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitEnumDecl(AuthzSchemaLangParser.EnumDeclContext ctx);

  /**
   * Visit a parse tree produced by {@link AuthzSchemaLangParser#typeDecl}.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitTypeDecl(AuthzSchemaLangParser.TypeDeclContext ctx);

  /**
   * Visit a parse tree produced by {@link AuthzSchemaLangParser#actionName}.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitActionName(AuthzSchemaLangParser.ActionNameContext ctx);

  /**
   * Visit a parse tree produced by {@link AuthzSchemaLangParser#actionDecl}.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitActionDecl(AuthzSchemaLangParser.ActionDeclContext ctx);

  /**
   * Visit a parse tree produced by {@link AuthzSchemaLangParser#actionRef}.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitActionRef(AuthzSchemaLangParser.ActionRefContext ctx);

  /**
   * Visit a parse tree produced by {@link AuthzSchemaLangParser#appliesToBody}.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitAppliesToBody(AuthzSchemaLangParser.AppliesToBodyContext ctx);

  /**
   * Visit a parse tree produced by {@link AuthzSchemaLangParser#principalEntry}.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitPrincipalEntry(AuthzSchemaLangParser.PrincipalEntryContext ctx);

  /**
   * Visit a parse tree produced by {@link AuthzSchemaLangParser#resourceEntry}.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitResourceEntry(AuthzSchemaLangParser.ResourceEntryContext ctx);

  /**
   * Visit a parse tree produced by {@link AuthzSchemaLangParser#contextEntry}.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitContextEntry(AuthzSchemaLangParser.ContextEntryContext ctx);

  /**
   * Visit a parse tree produced by {@link AuthzSchemaLangParser#attrDecl}.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitAttrDecl(AuthzSchemaLangParser.AttrDeclContext ctx);

  /**
   * Visit a parse tree produced by the {@code stringTypeRef} labeled alternative.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitStringTypeRef(AuthzSchemaLangParser.StringTypeRefContext ctx);

  /**
   * Visit a parse tree produced by the {@code longTypeRef} labeled alternative.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitLongTypeRef(AuthzSchemaLangParser.LongTypeRefContext ctx);

  /**
   * Visit a parse tree produced by the {@code boolTypeRef} labeled alternative.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitBoolTypeRef(AuthzSchemaLangParser.BoolTypeRefContext ctx);

  /**
   * Visit a parse tree produced by the {@code ipaddrTypeRef} labeled alternative.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitIpaddrTypeRef(AuthzSchemaLangParser.IpaddrTypeRefContext ctx);

  /**
   * Visit a parse tree produced by the {@code decimalTypeRef} labeled alternative.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitDecimalTypeRef(AuthzSchemaLangParser.DecimalTypeRefContext ctx);

  /**
   * Visit a parse tree produced by the {@code datetimeTypeRef} labeled alternative.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitDatetimeTypeRef(AuthzSchemaLangParser.DatetimeTypeRefContext ctx);

  /**
   * Visit a parse tree produced by the {@code durationTypeRef} labeled alternative.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitDurationTypeRef(AuthzSchemaLangParser.DurationTypeRefContext ctx);

  /**
   * Visit a parse tree produced by the {@code setTypeRef} labeled alternative.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitSetTypeRef(AuthzSchemaLangParser.SetTypeRefContext ctx);

  /**
   * Visit a parse tree produced by the {@code recordTypeRef} labeled alternative.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitRecordTypeRef(AuthzSchemaLangParser.RecordTypeRefContext ctx);

  /**
   * Visit a parse tree produced by the {@code namedTypeRef} labeled alternative.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitNamedTypeRef(AuthzSchemaLangParser.NamedTypeRefContext ctx);

  /**
   * Visit a parse tree produced by {@link AuthzSchemaLangParser#recordType}.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitRecordType(AuthzSchemaLangParser.RecordTypeContext ctx);

  /**
   * Visit a parse tree produced by {@link AuthzSchemaLangParser#path}.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitPath(AuthzSchemaLangParser.PathContext ctx);
}
