// The schema language. Rule and label names match AuthzSchemaLangVisitor and AuthzSchemaParser.
grammar AuthzSchemaLang;

schema : declaration* EOF ;

declaration : namespaceDecl | entityDecl | actionDecl | typeDecl ;

namespaceDecl : 'namespace' path '{' declaration* '}' ;

entityDecl : 'entity' IDENT (',' IDENT)* memberOf? (entityBody | enumDecl)? tagsDecl? ';' ;

memberOf : 'in' (path | '[' (path (',' path)*)? ']') ;

entityBody : '='? '{' (attrDecl (',' attrDecl)* ','?)? '}' ;

tagsDecl : 'tags' typeRef ;

enumDecl : 'enum' '[' STRING (',' STRING)* ']' ;

typeDecl : 'type' IDENT '=' typeRef ';' ;

actionName : IDENT | STRING ;

actionDecl
    : 'action' actionName (',' actionName)*
      ('in' (actionRef | '[' (actionRef (',' actionRef)*)? ']'))?
      ('appliesTo' appliesToBody)? ';'
    ;

actionRef : path '::' STRING | IDENT | STRING ;

appliesToBody : '{' (appliesToEntry (',' appliesToEntry)* ','?)? '}' ;

appliesToEntry
    : 'principal' ':' (path | '[' (path (',' path)*)? ']')  # PrincipalEntry
    | 'resource' ':' (path | '[' (path (',' path)*)? ']')   # ResourceEntry
    | 'context' ':' recordType                              # ContextEntry
    ;

attrDecl : IDENT '?'? ':' typeRef ;

typeRef
    : 'String'                 # StringTypeRef
    | 'Long'                   # LongTypeRef
    | 'Bool'                   # BoolTypeRef
    | 'ipaddr'                 # IpaddrTypeRef
    | 'decimal'                # DecimalTypeRef
    | 'datetime'               # DatetimeTypeRef
    | 'duration'               # DurationTypeRef
    | 'Set' '<' typeRef '>'    # SetTypeRef
    | recordType               # RecordTypeRef
    | path                     # NamedTypeRef
    ;

recordType : '{' (attrDecl (',' attrDecl)* ','?)? '}' ;

path : IDENT ('::' IDENT)* ;

IDENT : [a-zA-Z_] [a-zA-Z_0-9]* ;
STRING : '"' ('\\' . | ~["\\])* '"' ;
LINE_COMMENT : '//' ~[\r\n]* -> skip ;
WS : [ \t\r\n]+ -> skip ;
