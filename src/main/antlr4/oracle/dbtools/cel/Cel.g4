/*
 * Security rules in the CEL-based rules language: an optional rules_version declaration, a
 * service block, nested match blocks on paths, allow conditions and user functions.
 */
grammar Cel;

@lexer::members {
    /** A path follows the keyword 'match' or the '(' of exists()/get(); elsewhere '/' divides. */
    private boolean pathAllowed() {
        int i = -1;
        int c = _input.LA(i);
        while (c == ' ' || c == '\t' || c == '\r' || c == '\n') {
            c = _input.LA(--i);
        }
        if (c == '(') {
            return true;
        }
        String keyword = "match";
        for (int k = keyword.length() - 1; k >= 0; k--) {
            if (c != keyword.charAt(k)) {
                return false;
            }
            c = _input.LA(--i);
        }
        return !Character.isJavaIdentifierPart(c);
    }
}

rulesFile        : rulesVersionDecl? serviceDecl EOF ;
rulesVersionDecl : RULES_VERSION ASSIGN STRING_LIT SEMI? ;
serviceDecl      : SERVICE IDENTIFIER (D IDENTIFIER)* LBRACE matchBody RBRACE ;
matchBlock       : MATCH PATH LBRACE matchBody RBRACE ;
matchBody        : (conditions | matchBlock | usrfuncDefs)* ;
conditions       : condition+ ;
condition        : ALLOW argList COLON IF expr SEMI? ;
usrfuncDefs      : usrfuncDef+ ;
usrfuncDef       : FUNCTION IDENTIFIER LPAREN argList? RPAREN LBRACE retStmt RBRACE ;
retStmt          : RETURN expr SEMI? ;
argList          : IDENTIFIER (COMMA IDENTIFIER)* ;

// A leading '!' is taken here only when no member can take it, so "!(a) && b" negates (a) alone.
expr             : NOT?? logicExprOr ;
logicExprOr      : left=logicExprOr op=OR right=logicExprAnd | logicExprAnd ;
logicExprAnd     : left=logicExprAnd op=AND right=relation | relation ;
relation         : left=relation op=(LT | LE | GE | GT | EQ | NE | IN) right=addition | addition ;
addition         : left=addition op=(PLUS | MINUS) right=multiplication | multiplication ;
multiplication   : left=multiplication op=(MUL | DIV | MOD) right=member | member ;

member
    : member (memAccess | memFuncCall | indexAccess | sliceAccess)
    | (stringLit | listLit) (memFuncCall | indexAccess | sliceAccess)+
    | funcCall (memAccess | memFuncCall | indexAccess | sliceAccess)+
    | NOT? LPAREN logicExprOr RPAREN
    | macroCall
    | stringLit
    | listLit
    | funcCall
    | longIdentifier
    | INT_LIT
    | FLOAT_LIT
    | TRUE
    | FALSE
    | NULL
    ;

// exists(/path/$(var)) and get(/path/$(var)): kept as written for the later macro pass
macroCall        : IDENTIFIER LPAREN PATH RPAREN ;
memAccess        : D IDENTIFIER ;
memFuncCall      : D funcCall ;
indexAccess      : LBRACKET addition RBRACKET ;
sliceAccess      : LBRACKET addition COLON addition RBRACKET ;
funcCall         : IDENTIFIER LPAREN exprList? RPAREN ;
exprList         : expr (COMMA expr)* ;
listLit          : LBRACKET exprList? RBRACKET ;
stringLit        : STRING_LIT ;
longIdentifier   : IDENTIFIER (memAccess | memFuncCall | indexAccess | sliceAccess)* ;

RULES_VERSION : 'rules_version' ;
SERVICE       : 'service' ;
MATCH         : 'match' ;
ALLOW         : 'allow' ;
IF            : 'if' ;
FUNCTION      : 'function' ;
RETURN        : 'return' ;
TRUE          : 'true' ;
FALSE         : 'false' ;
NULL          : 'null' ;
IN            : 'in' ;

OR       : '||' ;
AND      : '&&' ;
EQ       : '==' ;
NE       : '!=' ;
LE       : '<=' ;
GE       : '>=' ;
LT       : '<' ;
GT       : '>' ;
NOT      : '!' ;
ASSIGN   : '=' ;
PLUS     : '+' ;
MINUS    : '-' ;
MUL      : '*' ;
DIV      : '/' ;
MOD      : '%' ;
LPAREN   : '(' ;
RPAREN   : ')' ;
LBRACE   : '{' ;
RBRACE   : '}' ;
LBRACKET : '[' ;
RBRACKET : ']' ;
D        : '.' ;
COMMA    : ',' ;
COLON    : ':' ;
SEMI     : ';' ;

// Segments: names, {var}, {var=**} and $(expression without blanks)
PATH : {pathAllowed()}? ('/' PATH_SEGMENT)+ ;
fragment PATH_SEGMENT
    : [a-zA-Z0-9_\-.~@]+
    | '{' [a-zA-Z_] [a-zA-Z0-9_]* ('=**')? '}'
    | '$(' ~[) \t\r\n]+ ')'
    ;

FLOAT_LIT  : [0-9]+ '.' [0-9]+ ([eE] [+-]? [0-9]+)? ;
INT_LIT    : [0-9]+ ;
STRING_LIT : '\'' (~['\\\r\n] | '\\' .)* '\'' | '"' (~["\\\r\n] | '\\' .)* '"' ;
IDENTIFIER : [a-zA-Z_] [a-zA-Z0-9_]* ;

LINE_COMMENT  : '//' ~[\r\n]* -> skip ;
BLOCK_COMMENT : '/*' .*? '*/' -> skip ;
WS            : [ \t\r\n]+ -> skip ;
