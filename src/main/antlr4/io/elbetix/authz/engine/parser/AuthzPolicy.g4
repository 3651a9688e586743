// The policy text language. Rule and label names match AuthzPolicyVisitor and AuthzPolicyBuilder.
grammar AuthzPolicy;

policies : policy* EOF ;

policy : annotation* effect '(' scope ')' condition* ';' ;

annotation : '@' IDENT ('(' STRING ')')? ;

effect : 'permit' | 'forbid' ;

scope : principalScope ',' actionScope ',' resourceScope ;

principalScope : 'principal' scopeConstraint? ;

actionScope : 'action' actionConstraint? ;

resourceScope : 'resource' scopeConstraint? ;

scopeConstraint
    : '==' (entityRef | slot)
    | 'in' (entityRef | slot)
    | 'is' path ('in' (entityRef | slot))?
    ;

actionConstraint : '==' entityRef | 'in' entityRef | 'in' entityRefList ;

entityRefList : '[' (entityRef (',' entityRef)*)? ']' ;

entityRef : path '::' STRING ;

condition : ('when' | 'unless') '{' expr '}' ;

expr
    : 'if' expr 'then' expr 'else' expr  # IfThenElse
    | or                                 # OrExpr
    ;

or : and ('||' and)* ;

and : relation ('&&' relation)* ;

relation
    : add relOp add                # ComparisonRelation
    | add 'has' (IDENT | STRING)   # HasRelation
    | add 'like' STRING            # LikeRelation
    | add 'is' path ('in' add)?    # IsRelation
    | add                          # AddRelation
    ;

relOp : '<' | '<=' | '>=' | '>' | '!=' | '==' | 'in' ;

add : mult (('+' | '-') mult)* ;

mult : unary ('*' unary)* ;

unary
    : '!' unary    # NotUnary
    | '-' unary    # NegUnary
    | member       # MemberUnary
    ;

member : primary access* ;

access
    : '.' IDENT '(' exprList? ')'  # MethodCall
    | '.' IDENT                    # FieldAccess
    | '[' STRING ']'               # IndexAccess
    ;

primary
    : 'true'                       # TrueLit
    | 'false'                      # FalseLit
    | NUMBER                       # NumberLit
    | STRING                       # StringLit
    | entityRef                    # EntityRefPrimary
    | 'principal'                  # PrincipalVar
    | 'action'                     # ActionVar
    | 'resource'                   # ResourceVar
    | 'context'                    # ContextVar
    | path '(' exprList? ')'       # FunctionCall
    | path                         # VarOrName
    | slot                         # SlotPrimary
    | '(' expr ')'                 # ParenExpr
    | '[' exprList? ']'            # SetLit
    | '{' recordEntries? '}'       # RecordLit
    ;

slot : '?' ('principal' | 'resource') ;

exprList : expr (',' expr)* ;

recordEntries : recordEntry (',' recordEntry)* ','? ;

recordEntry : (IDENT | STRING) ':' expr ;

path : IDENT ('::' IDENT)* ;

IDENT : [a-zA-Z_] [a-zA-Z_0-9]* ;
NUMBER : [0-9]+ ;
STRING : '"' ('\\' . | ~["\\])* '"' ;
LINE_COMMENT : '//' ~[\r\n]* -> skip ;
WS : [ \t\r\n]+ -> skip ;
