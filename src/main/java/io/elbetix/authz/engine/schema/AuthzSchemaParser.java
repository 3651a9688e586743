package io.elbetix.authz.engine.schema;

import io.elbetix.authz.engine.entity.EntityUID;
import io.elbetix.authz.engine.text.AuthzStrings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.tree.TerminalNode;

/**
 * Parses authorization schema language text into an {@link AuthzSchema}.
 *
 * <p>Pipeline: raw text -> {@link AuthzSchemaLangLexer} -> {@link AuthzSchemaLangParser}
 * -> parse tree -> {@link AuthzSchemaLangBaseVisitor} -> {@link AuthzSchema}. The ANTLR
 * parse tree is transient and confined to this class.
 *
 */
public final class AuthzSchemaParser extends AuthzSchemaLangBaseVisitor<Object> {

    /**
     * Insertion-ordered maps and sets keep declaration order in the built schema and in error
     * messages.
     */
    private final Map<String, EntityTypeSchema> entityTypes = new LinkedHashMap<>();
    private final Map<EntityUID, ActionSchema> actions = new LinkedHashMap<>();
    private final Map<String, SchemaType> commonTypes = new LinkedHashMap<>();
    private final Set<String> namespaces = new LinkedHashSet<>();
    // Fully-qualified names of every entity/common type declared in the schema (pre-scan); used
    // to disambiguate namespaced type references (see qualifyPath).
    private final Set<String> declaredTypeNames = new LinkedHashSet<>();

    // Current namespace, prepended to all declared names
    private String currentNamespace = "";

    // Set when a type/entity/action is declared outside any namespace block.
    private boolean hasGlobalDeclarations = false;

    // Common types deferred for resolution until their references resolve
    private final Map<String, DeferredType> deferredTypes = new LinkedHashMap<>();

    /**
     * A common type whose body stays unresolved until every type name has been pre-scanned; the
     * namespace is kept so the body resolves as it would at its declaration site.
     */
    private record DeferredType(
        String qualifiedName,
        String namespace,
        AuthzSchemaLangParser.TypeRefContext typeRef
    ) {}

    /**
     * Instances are created only by parse, one per schema text, because the visitor keeps state
     * across both passes.
     */
    private AuthzSchemaParser() {}

    /**
     * Parses schema text.
     *
     * @param schemaText schema in the authorization schema language, never {@code null}
     * @return the parsed schema
     * @throws IllegalArgumentException on any syntax error or invalid declaration
     */
    public static AuthzSchema parse(String schemaText) {
        CharStream input = CharStreams.fromString(schemaText);
        AuthzSchemaLangLexer lexer = new AuthzSchemaLangLexer(input);
        CommonTokenStream tokens = new CommonTokenStream(lexer);
        AuthzSchemaLangParser parser = new AuthzSchemaLangParser(tokens);

        // Collect parse errors rather than printing to stderr
        List<String> errors = new ArrayList<>();
        BaseErrorListener errorListener = new BaseErrorListener() {
            @Override
            public void syntaxError(
                Recognizer<?, ?> recognizer,
                Object offendingSymbol,
                int line,
                int charPositionInLine,
                String msg,
                RecognitionException e
            ) {
                errors.add("line " + line + ":" + charPositionInLine + " " + msg);
            }
        };

        // Replaces ANTLR's default console listener on both lexer and parser, so errors from
        // either land in one list and nothing is printed.
        lexer.removeErrorListeners();
        lexer.addErrorListener(errorListener);
        parser.removeErrorListeners();
        parser.addErrorListener(errorListener);

        // The parser recovers and still returns a tree after errors, so the error list must be
        // checked before the tree is visited.
        AuthzSchemaLangParser.SchemaContext tree = parser.schema();

        if (!errors.isEmpty()) {
            throw new IllegalArgumentException("authorization schema parse errors: " + String.join("; ", errors));
        }

        AuthzSchemaParser visitor = new AuthzSchemaParser();
        visitor.visit(tree);
        // References are checked only after the whole tree is visited, so an entity may be used
        // before its declaration.
        validateReferences(visitor.entityTypes, visitor.actions);
        Set<String> ns = new LinkedHashSet<>(visitor.namespaces);
        // The global namespace, written as the empty name, is listed when something is declared
        // outside every block or when no namespace block exists at all.
        if (visitor.hasGlobalDeclarations || ns.isEmpty()) {
            ns.add("");
        }
        AuthzSchema schema = new AuthzSchema(ns, visitor.entityTypes, visitor.actions, visitor.commonTypes);
        schema.validateActionGroups();
        return schema;
    }

    private static void validateReferences(Map<String, EntityTypeSchema> entityTypes, Map<EntityUID, ActionSchema> actions) {
        Set<String> declared = entityTypes.keySet();
        Set<String> unresolved = new LinkedHashSet<>();
        // Every entity reference inside entity and action declarations must name a declared entity.
        // Collected into one set so a single error lists them all, deterministically.
        for (EntityTypeSchema entityType : entityTypes.values()) {
            // Parent names were already qualified by qualifyPath, so they compare directly against
            // the qualified keys.
            for (String parent : entityType.memberOfTypes()) {
                if (!declared.contains(parent)) {
                    unresolved.add(parent);
                }
            }
            // Common types are inlined where they are used, so entity references inside them
            // surface here through the attributes, tags or contexts that use them; a common type
            // used nowhere is not checked.
            for (SchemaType.AttributeSchema attr : entityType.attributes().values()) {
                collectUnresolvedRefs(attr.type(), declared, unresolved);
            }
            if (entityType.tags() != null) {
                collectUnresolvedRefs(entityType.tags(), declared, unresolved);
            }
        }
        for (ActionSchema action : actions.values()) {
            for (String principal : action.appliesTo_principalTypes()) {
                if (!declared.contains(principal)) {
                    unresolved.add(principal);
                }
            }
            for (String resource : action.appliesTo_resourceTypes()) {
                if (!declared.contains(resource)) {
                    unresolved.add(resource);
                }
            }
            if (action.contextType() != null) {
                collectUnresolvedRefs(action.contextType(), declared, unresolved);
            }
        }
        if (!unresolved.isEmpty()) {
            throw new IllegalArgumentException(
                "undeclared entity type(s) referenced in schema: " + String.join(", ", unresolved)
            );
        }
    }

    // Recursively collects entity references inside a (possibly nested) type into the set of
    // references that name an undeclared entity.
    private static void collectUnresolvedRefs(SchemaType type, Set<String> declared, Set<String> unresolved) {
        // Primitive and extension types hold no reference and fall through without effect.
        if (type instanceof SchemaType.EntityRefType ref) {
            if (!declared.contains(ref.entityTypeName())) {
                unresolved.add(ref.entityTypeName());
            }
        } else if (type instanceof SchemaType.SetType set) {
            collectUnresolvedRefs(set.elementType(), declared, unresolved);
        } else if (type instanceof SchemaType.RecordType record) {
            for (SchemaType.AttributeSchema attr : record.attributes().values()) {
                collectUnresolvedRefs(attr.type(), declared, unresolved);
            }
        }
    }

    // --- Visitor methods ---

    @Override
    public Object visitSchema(AuthzSchemaLangParser.SchemaContext ctx) {
        // Two-pass: first collect all type declarations (so trees can reference them)
        collectTypeDecls(ctx.declaration());
        // Now resolve deferred common types iteratively
        resolveDeferredTypes();
        // Now visit the rest
        for (AuthzSchemaLangParser.DeclarationContext decl : ctx.declaration()) {
            visit(decl);
        }
        return null;
    }

    /** First pass: collect all type names so trees can reference them before full resolution. */
    private void collectTypeDecls(List<AuthzSchemaLangParser.DeclarationContext> decls) {
        // Entity declarations are only named here; their bodies are read in the second pass, once
        // all names are known.
        for (AuthzSchemaLangParser.DeclarationContext decl : decls) {
            if (decl.entityDecl() != null) {
                // Pre-register entity type names so trees can reference them
                for (TerminalNode id : decl.entityDecl().IDENT()) {
                    declaredTypeNames.add(qualify(id.getText()));
                }
            } else if (decl.typeDecl() != null) {
                // Register name and defer resolution of the type body
                declaredTypeNames.add(qualify(decl.typeDecl().IDENT().getText()));
                // Only defers the body; it is resolved in resolveDeferredTypes.
                visitTypeDecl(decl.typeDecl());
            } else if (decl.namespaceDecl() != null) {
                AuthzSchemaLangParser.NamespaceDeclContext nsCtx = decl.namespaceDecl();
                String prevNamespace = currentNamespace;
                String nsName = pathText(nsCtx.path());
                // Nested blocks join with "::": a block "B" inside a block "A" gives "A::B".
                currentNamespace = prevNamespace.isEmpty() ? nsName : prevNamespace + "::" + nsName;
                namespaces.add(currentNamespace);
                collectTypeDecls(nsCtx.declaration());
                // Restored so declarations after the block are qualified in the outer namespace
                // again.
                currentNamespace = prevNamespace;
            }
        }
    }

    @Override
    public Object visitNamespaceDecl(AuthzSchemaLangParser.NamespaceDeclContext ctx) {
        // Mirrors the namespace handling in collectTypeDecls; adding the name a second time has no
        // effect because namespaces is a set.
        String prevNamespace = currentNamespace;
        String nsName = pathText(ctx.path());
        currentNamespace = prevNamespace.isEmpty() ? nsName : prevNamespace + "::" + nsName;
        namespaces.add(currentNamespace);
        for (AuthzSchemaLangParser.DeclarationContext decl : ctx.declaration()) {
            visit(decl);
        }
        currentNamespace = prevNamespace;
        return null;
    }

    @Override
    public Object visitEntityDecl(AuthzSchemaLangParser.EntityDeclContext ctx) {
        if (currentNamespace.isEmpty()) {
            hasGlobalDeclarations = true;
        }
        // All names of one declaration share the enclosing namespace: "User, Admin" inside "App"
        // gives "App::User" and "App::Admin".
        List<String> names = ctx.IDENT().stream().map(id -> qualify(id.getText())).toList();

        Set<String> memberOfTypes = new LinkedHashSet<>();
        if (ctx.memberOf() != null) {
            for (AuthzSchemaLangParser.PathContext p : ctx.memberOf().path()) {
                memberOfTypes.add(qualifyPath(p));
            }
        }

        Map<String, SchemaType.AttributeSchema> attributes = new LinkedHashMap<>();
        if (ctx.entityBody() != null) {
            for (AuthzSchemaLangParser.AttrDeclContext attr : ctx.entityBody().attrDecl()) {
                String attrName = attr.IDENT().getText();
                boolean optional = false;
                // An attribute is required unless any token of its declaration is "?".
                for (int i = 0; i < attr.getChildCount(); i++) {
                    if (attr.getChild(i).getText().equals("?")) {
                        optional = true;
                        break;
                    }
                }
                SchemaType type = resolveTypeRef(attr.typeRef());
                attributes.put(attrName, new SchemaType.AttributeSchema(type, !optional));
            }
        }

        SchemaType tags = null;
        if (ctx.tagsDecl() != null) {
            tags = resolveTypeRef(ctx.tagsDecl().typeRef());
        }

        Set<String> enumValues = null;
        if (ctx.enumDecl() != null) {
            enumValues = new LinkedHashSet<>();
            for (TerminalNode s : ctx.enumDecl().STRING()) {
                String value = unquote(s.getText());
                // Duplicates are compared after unescaping, so two spellings of the same value
                // collide; the message shows the source spelling.
                if (!enumValues.add(value)) {
                    throw new IllegalArgumentException("duplicate enum value in schema: " + s.getText());
                }
            }
        }

        // Every declared name gets its own schema sharing the same definition.
        EntityTypeSchema schema = new EntityTypeSchema(names.getFirst(), attributes, memberOfTypes, tags, enumValues);
        for (String qualifiedName : names) {
            // A later declaration of the same entity name replaces the earlier one, whereas a
            // repeated action is rejected.
            entityTypes.put(
                qualifiedName,
                new EntityTypeSchema(qualifiedName, schema.attributes(), schema.memberOfTypes(), schema.tags(), schema.enumValues())
            );
        }
        return null;
    }

    @Override
    public Object visitActionDecl(AuthzSchemaLangParser.ActionDeclContext ctx) {
        if (currentNamespace.isEmpty()) {
            hasGlobalDeclarations = true;
        }
        // Quoted action names are unescaped; bare identifiers are taken as written.
        List<String> actionNames = ctx
            .actionName()
            .stream()
            .map(n -> (n.STRING() != null) ? unquote(n.STRING().getText()) : n.IDENT().getText())
            .toList();

        Set<String> principalTypes = new LinkedHashSet<>();
        Set<String> resourceTypes = new LinkedHashSet<>();
        SchemaType.RecordType contextType = null;
        Set<EntityUID> memberOf = new LinkedHashSet<>();
        // Action-to-action memberships: without a path the group is the current namespace's
        // Action type, otherwise the path is resolved as a type path.
        if (ctx.actionRef() != null) {
            for (AuthzSchemaLangParser.ActionRefContext ref : ctx.actionRef()) {
                String refName = ref.STRING() != null ? unquote(ref.STRING().getText()) : ref.IDENT().getText();
                String groupType = ref.path() != null ? qualifyPath(ref.path()) : AuthzSchema.actionType(currentNamespace);
                memberOf.add(new EntityUID(groupType, refName));
            }
        }

        if (ctx.appliesToBody() != null) {
            for (AuthzSchemaLangParser.AppliesToEntryContext entry : ctx.appliesToBody().appliesToEntry()) {
                if (entry instanceof AuthzSchemaLangParser.PrincipalEntryContext pe) {
                    for (AuthzSchemaLangParser.PathContext p : pe.path()) {
                        principalTypes.add(qualifyPath(p));
                    }
                } else if (entry instanceof AuthzSchemaLangParser.ResourceEntryContext re) {
                    for (AuthzSchemaLangParser.PathContext p : re.path()) {
                        resourceTypes.add(qualifyPath(p));
                    }
                } else if (entry instanceof AuthzSchemaLangParser.ContextEntryContext ce) {
                    // When several context entries appear, the last one wins.
                    contextType = resolveRecordType(ce.recordType());
                }
            }
        }

        // An action has exactly one entity: it is keyed by the exact {type, name} tuple and a
        // re-declaration is rejected, never overwritten.
        for (String actionName : actionNames) {
            // The action type depends on the current namespace, so the same name in two namespaces
            // gives two distinct actions.
            EntityUID uid = new EntityUID(AuthzSchema.actionType(currentNamespace), actionName);
            if (actions.containsKey(uid)) {
                throw new IllegalArgumentException("duplicate action declaration in schema: " + uid);
            }
            actions.put(uid, new ActionSchema(actionName, principalTypes, resourceTypes, contextType, memberOf));
        }
        return null;
    }

    /** Registers a type declaration; defers resolution until all declarations are scanned. */
    @Override
    public Object visitTypeDecl(AuthzSchemaLangParser.TypeDeclContext ctx) {
        if (currentNamespace.isEmpty()) {
            hasGlobalDeclarations = true;
        }
        String name = ctx.IDENT().getText();
        String qualifiedName = qualify(name);
        // The second pass visits type declarations again; a type already resolved in the first
        // pass is skipped instead of being deferred anew.
        if (commonTypes.containsKey(qualifiedName)) {
            return null;
        }
        deferredTypes.put(qualifiedName, new DeferredType(qualifiedName, currentNamespace, ctx.typeRef()));
        return null;
    }

    /**
     * Resolves deferred common types in dependency order, iterating until fixpoint.
     * Rejects cyclic definitions.
     */
    private void resolveDeferredTypes() {
        Map<String, DeferredType> pending = new LinkedHashMap<>(deferredTypes);
        int lastSize = -1;
        // Stops once all types are resolved or a whole pass resolved nothing; lastSize starts at
        // -1 so the first pass always runs. Example: "B" using "A", declared before "A", waits in
        // pass one while "A" resolves, then resolves in pass two.
        while (!pending.isEmpty() && pending.size() != lastSize) {
            lastSize = pending.size();
            Iterator<Map.Entry<String, DeferredType>> it = pending.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, DeferredType> entry = it.next();
                // Any exception while resolving leaves the entry pending, so a body that always
                // fails ends in the unresolvable error below rather than with its own message.
                try {
                    // A common type not yet resolved comes back as an entity reference carrying
                    // its pending name, which the check below detects; a type that depends on
                    // itself therefore never leaves pending.
                    SchemaType resolved = resolveDeferredIn(entry.getValue());
                    // Check the resolved type doesn't reference any still-pending names
                    if (referencesPending(resolved, pending.keySet())) {
                        continue; // still unresolved dependency
                    }
                    commonTypes.put(entry.getKey(), resolved);
                    it.remove();
                } catch (Exception e) {
                    // dependency not yet resolved — try next pass
                }
            }
        }
        // Anything still pending is a cycle or a missing reference
        if (!pending.isEmpty()) {
            throw new IllegalArgumentException(
                "Unresolvable common type definitions (cycle or missing reference): " + pending.keySet()
            );
        }
        deferredTypes.clear();
    }

    /**
     * The namespace is swapped so single-segment names in the body qualify as at the declaration
     * site, and restored in finally because the caller swallows exceptions and continues.
     */
    private SchemaType resolveDeferredIn(DeferredType deferred) {
        String previous = currentNamespace;
        currentNamespace = deferred.namespace();
        try {
            return resolveTypeRef(deferred.typeRef());
        } finally {
            currentNamespace = previous;
        }
    }

    /** Checks if a type references any names in the pending set. */
    private static boolean referencesPending(SchemaType type, Set<String> pending) {
        // Only entity references can carry a pending name, because resolveTypeRef turns any name
        // missing from commonTypes into one.
        if (type instanceof SchemaType.EntityRefType ref) {
            return pending.contains(ref.entityTypeName());
        }
        if (type instanceof SchemaType.SetType st) {
            return referencesPending(st.elementType(), pending);
        }
        if (type instanceof SchemaType.RecordType rt) {
            for (SchemaType.AttributeSchema attr : rt.attributes().values()) {
                if (referencesPending(attr.type(), pending)) {
                    return true;
                }
            }
        }
        return false;
    }

    // --- Type resolution ---

    private SchemaType resolveTypeRef(AuthzSchemaLangParser.TypeRefContext ctx) {
        if (ctx instanceof AuthzSchemaLangParser.StringTypeRefContext) {
            return new SchemaType.StringType();
        } else if (ctx instanceof AuthzSchemaLangParser.LongTypeRefContext) {
            return new SchemaType.LongType();
        } else if (ctx instanceof AuthzSchemaLangParser.BoolTypeRefContext) {
            return new SchemaType.BoolType();
        } else if (ctx instanceof AuthzSchemaLangParser.IpaddrTypeRefContext) {
            return new SchemaType.ExtensionType("ipaddr");
        } else if (ctx instanceof AuthzSchemaLangParser.DecimalTypeRefContext) {
            return new SchemaType.ExtensionType("decimal");
        } else if (ctx instanceof AuthzSchemaLangParser.DatetimeTypeRefContext) {
            return new SchemaType.ExtensionType("datetime");
        } else if (ctx instanceof AuthzSchemaLangParser.DurationTypeRefContext) {
            return new SchemaType.ExtensionType("duration");
        } else if (ctx instanceof AuthzSchemaLangParser.SetTypeRefContext setCtx) {
            // Element types resolve recursively, so sets of sets and sets of records are allowed.
            SchemaType elemType = resolveTypeRef(setCtx.typeRef());
            return new SchemaType.SetType(elemType);
        } else if (ctx instanceof AuthzSchemaLangParser.RecordTypeRefContext recCtx) {
            return resolveRecordType(recCtx.recordType());
        } else if (ctx instanceof AuthzSchemaLangParser.NamedTypeRefContext namedCtx) {
            // Tries a common type under the namespace-qualified name, then the bare name; anything
            // else becomes an entity reference, checked later by validateReferences. Common types
            // are returned as their resolved body, so aliases are inlined.
            String name = pathText(namedCtx.path());
            String qualified = qualifyPath(namedCtx.path());

            // Resolve as a type alias if declared (tries the namespace-qualified name first).
            SchemaType common = commonTypes.get(qualified);
            if (common != null) {
                return common;
            }
            common = commonTypes.get(name);
            if (common != null) {
                return common;
            }

            // Otherwise it is an entity reference (inline member type, attribute type, tag type...).
            return new SchemaType.EntityRefType(qualified);
        }
        // Reached only by a type-ref alternative not handled above.
        throw new IllegalStateException("Unknown type ref: " + ctx.getText());
    }

    private SchemaType.RecordType resolveRecordType(AuthzSchemaLangParser.RecordTypeContext ctx) {
        Map<String, SchemaType.AttributeSchema> attributes = new LinkedHashMap<>();
        if (ctx.attrDecl() != null) {
            for (AuthzSchemaLangParser.AttrDeclContext attr : ctx.attrDecl()) {
                String attrName = attr.IDENT().getText();
                boolean optional = false;
                for (int i = 0; i < attr.getChildCount(); i++) {
                    if (attr.getChild(i).getText().equals("?")) {
                        optional = true;
                        break;
                    }
                }
                SchemaType type = resolveTypeRef(attr.typeRef());
                attributes.put(attrName, new SchemaType.AttributeSchema(type, !optional));
            }
        }
        return new SchemaType.RecordType(attributes, false);
    }

    // --- Helpers ---

    private String pathText(AuthzSchemaLangParser.PathContext ctx) {
        // Joins segments with "::": A, B, C gives "A::B::C".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ctx.IDENT().size(); i++) {
            if (i > 0) {
                sb.append("::");
            }
            sb.append(ctx.IDENT(i).getText());
        }
        return sb.toString();
    }

    /**
     * Resolves a type path, applying namespace context if it's a single-segment name.
     *
     * <p>Inside a namespace, a single-segment name is qualified with the current namespace when
     * that qualified name is a declared type. Otherwise a declared bare (global) name is left
     * as-is, and any other name is qualified with the current namespace. Multi-segment paths and
     * paths outside any namespace are returned unchanged.
     */
    private String qualifyPath(AuthzSchemaLangParser.PathContext ctx) {
        // Example inside "App": "User" gives "App::User" when that is declared, else "User" when a
        // global "User" is declared, else "App::User", so an undeclared name is reported in
        // qualified form. declaredTypeNames is filled in the first pass, so forward references
        // resolve too.
        String path = pathText(ctx);
        if (!path.contains("::") && !currentNamespace.isEmpty()) {
            String qualified = currentNamespace + "::" + path;
            if (declaredTypeNames.contains(qualified)) {
                return qualified;
            }
            // Falls back to a declared global type of the same name.
            if (declaredTypeNames.contains(path)) {
                return path;
            }
            return qualified;
        }
        return path;
    }

    /** Qualifies a name with the current namespace (unchanged if at top-level). */
    private String qualify(String name) {
        if (currentNamespace.isEmpty()) {
            return name;
        }
        return currentNamespace + "::" + name;
    }

    private static String unquote(String s) {
        // Text not wrapped in a pair of quotes, including a lone quote character, is returned
        // unchanged.
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
            // A STRING token is literal source (backslashes and all), so its escapes must be
            // resolved.
            try {
                return AuthzStrings.unescape(s.substring(1, s.length() - 1));
            } catch (IllegalArgumentException e) {
                // Rethrown with the source literal so the schema error names the offending string.
                throw new IllegalArgumentException("invalid string in schema " + s + ": " + e.getMessage(), e);
            }
        }
        return s;
    }
}
