/*
 * One DNF branch of a stored rule condition, as the CEL compiler writes it once the
 * BAASSYS.DBMS_BAAS. prefixes are removed: clauses joined by AND over bind placeholders (:N),
 * literals and the rule functions.
 */
grammar ObaasExpr;

options { caseInsensitive = true; }

expr : clause (AND clause)* EOF ;

clause
    : isNullCheck                       # IsNullClause
    | lhs=funcCall op rhs=literal       # FuncOpLitClause
    | lhs=funcCall op rhs=placeholder   # FuncOpPhClause
    | lhs=literal op rhs=funcCall       # LitOpFuncClause
    | lhs=placeholder op rhs=funcCall   # PhOpFuncClause
    | funcCall                          # BareFuncClause
    | comparison                        # OtherComparisonClause
    ;

isNullCheck : placeholder IS NOT? NULL ;

comparison
    : lhs=placeholder op rhs=literal     # PhOpLit
    | lhs=literal op rhs=placeholder     # LitOpPh
    | lhs=funcCall op rhs=literal        # FuncOpLit
    | lhs=funcCall op rhs=placeholder    # FuncOpPh
    | lhs=literal op rhs=funcCall        # LitOpFunc
    | lhs=placeholder op rhs=funcCall    # PhOpFunc
    | lhs=placeholder op rhs=placeholder # PhOpPh
    | lhs=placeholder IN rhs=placeholder # PhInArray
    | lhs=literal IN rhs=placeholder     # LitInArray
    | lhs=placeholder IN rhs=sqArray     # PhInSet
    | lhs=literal IN rhs=sqArray         # LitInSet
    | lhs=literal op rhs=literal         # LitOpLit
    ;

op : '=' | '==' | '!=' | '<>' | '<' | '<=' | '>' | '>=' ;

funcCall   : getObjPath | (NAME | TO_CHAR) '(' (arg (',' arg)*)? ')' ;
getObjPath : GET_OBAAS '(' placeholder ')' | GET_OBJ '(' getObjPath ',' placeholder ')' ;
// A function argument; a mode argument is written as ''hasAll'' (two empty literals round a name).
arg        : argAtom+ ;
argAtom    : sqArray | literal | placeholder | funcCall | NAME | NULL ;

indexTarget : placeholder | getObjPath | sqArray | TO_CHAR '(' placeholder ')' ;

placeholder : PLACEHOLDER ;
literal     : STRING | NUMBER | TRUE | FALSE ;
sqArray     : SQ_ARRAY ;

AND       : 'and' ;
IS        : 'is' ;
NOT       : 'not' ;
NULL      : 'null' ;
IN        : 'in' ;
TRUE      : 'true' ;
FALSE     : 'false' ;
GET_OBAAS : 'get_obaas' ;
GET_OBJ   : 'get_obj' ;
TO_CHAR   : 'to_char' ;

PLACEHOLDER : ':' [0-9]+ ;
// A single-quoted JSON-like array; inner quotes are doubled
SQ_ARRAY    : '\'[' (~'\'' | '\'\'')* ']\'' ;
STRING      : '\'' (~['\\] | '\'\'' | '\\' .)* '\'' ;
NUMBER      : '-'? [0-9]+ ('.' [0-9]+)? ('e' [+-]? [0-9]+)? ;
NAME        : [a-z_] [a-z_0-9$#]* ;
WS          : [ \t\r\n]+ -> skip ;
