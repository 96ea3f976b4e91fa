/*
 * Turns a parsed authorization condition into one RuleParser.ParsedRule. The result holds context
 * preconditions encoded as prefixed strings, per-field constraints keyed by resource.data paths,
 * and unsupported/unsatisfiable flags. Placeholders such as ":3" are looked up in the bindings
 * map, and the prefix of the bound string decides what a clause becomes:
 * "request.auth"/"request.query" give preconditions, "resource.data" gives field constraints,
 * "docId:" gives path preconditions, and anything else is usually unsupported. visitExpr visits
 * every clause and merges the results, while the clause and comparison visitors hand off to shared
 * helpers that re-read function calls from their text with parseFuncArgs and turn literals into
 * Jackson nodes. The visitor only reads the bindings and rule passed in at construction.
 */
package oracle.dbtools.baas.authz.parser;

import java.util.Map;

import oracle.dbtools.baas.authz.model.RuleJson;
import oracle.dbtools.baas.authz.util.RuleStringLiterals;

// Walks an ObaasExpr parse tree and builds a ParsedRule from its clauses.
final class ObaasParseTreeVisitor extends ObaasExprBaseVisitor<RuleParser.ParsedRule> {

  /**
   * Maps a placeholder number (the digits after ':') to its binding string. It is only read here.
   * A missing key is handled case by case, as empty() in some visitors and as unsupported in
   * others.
   */
  private final Map<Integer, String> bindings;
  /**
   * Read only by simpleScalar, which takes get_obj property names from the rule's field tokens by
   * 1-based placeholder number rather than from bindings.
   */
  private final RuleJson rule;

  ObaasParseTreeVisitor(Map<Integer, String> bindings, RuleJson rule, String originalCond) {
    this.bindings = bindings;
    this.rule = rule;
  }

  // -------------------------------------------------------------------------
  // Top-level expression
  // -------------------------------------------------------------------------

  @Override
  public RuleParser.ParsedRule visitExpr(ObaasExprParser.ExprContext ctx) {
    // Preconditions are kept in clause order; resource constraints are keyed by field path so that
    // several clauses on one field end up in a single entry.
    java.util.List<RuleParser.ContextPrecondition> preconds = new java.util.ArrayList<>();
    java.util.Map<String, RuleParser.FieldConstraint> resource =
        new java.util.HashMap<>();
    boolean unsupported = false;
    boolean unsat = false;
    boolean sawAnyClause = false;
    if (ctx != null && ctx.clause() != null) {
      // Clauses are conjoined: preconditions are appended, constraints on the same field are
      // combined with FieldConstraint.conjunction, and both flags are ORed. For example,
      // "resource.data.age > 3" and "resource.data.age < 10" merge into one entry for
      // resource.data.age.
      for (ObaasExprParser.ClauseContext c : ctx.clause()) {
        sawAnyClause = true;
        RuleParser.ParsedRule pr = c.accept(this);
        // A clause alternative that has no visit method of its own yields null from the base
        // visitor; it is skipped, yet sawAnyClause is already set, so it still counts as a clause.
        if (pr == null) {
          continue;
        }
        if (pr.preconditions() != null) preconds.addAll(pr.preconditions());
        if (pr.resourceConstraints() != null) {
          pr.resourceConstraints()
              .forEach((field, constraint) -> resource.merge(field, constraint, RuleParser.FieldConstraint::conjunction));
        }
        unsupported = unsupported || pr.unsupported();
        unsat = unsat || pr.unsatisfiable();
      }
    }
    // A null context also reaches this branch. unsat is still false here because no clause was
    // visited.
    if (!sawAnyClause) {
      // No clauses at all: treated as unsupported.
      return new RuleParser.ParsedRule(java.util.List.of(), java.util.Map.of(), true, unsat);
    }
    return new RuleParser.ParsedRule(preconds, resource, unsupported, unsat);
  }

  @Override
  public RuleParser.ParsedRule visitIsNullClause(ObaasExprParser.IsNullClauseContext ctx) {
    // Calls visitIsNullCheck directly instead of going through accept; the result is the same.
    if (ctx == null) return empty();
    return visitIsNullCheck(ctx.isNullCheck());
  }

  @Override
  public RuleParser.ParsedRule visitOtherComparisonClause(
      ObaasExprParser.OtherComparisonClauseContext ctx) {
    if (ctx == null) return empty();
    // accept dispatches to the labelled comparison alternative, such as visitPhOpLit or
    // visitLitInSet, below.
    return ctx.comparison().accept(this);
  }

  @Override
  public RuleParser.ParsedRule visitBareFuncClause(ObaasExprParser.BareFuncClauseContext ctx) {
    if (ctx == null) return empty();
    return visitFuncCall(ctx.funcCall());
  }

  @Override
  public RuleParser.ParsedRule visitFuncOpLitClause(ObaasExprParser.FuncOpLitClauseContext ctx) {
    if (ctx == null) return empty();
    // normalizeOp maps "=" to "==" and "<>" to "!=", so the helpers only ever see the canonical
    // spellings.
    String op = normalizeOp(ctx.op().getText());
    return handleFuncVsLiteral(ctx.lhs, op, ctx.rhs);
  }

  @Override
  public RuleParser.ParsedRule visitFuncOpPhClause(ObaasExprParser.FuncOpPhClauseContext ctx) {
    if (ctx == null) return empty();
    String op = normalizeOp(ctx.op().getText());
    return handleFuncVsPlaceholder(ctx.lhs, op, ctx.rhs);
  }

  @Override
  public RuleParser.ParsedRule visitLitOpFuncClause(ObaasExprParser.LitOpFuncClauseContext ctx) {
    if (ctx == null) return empty();
    // The function sits on the right, so the order operator is mirrored to make the function the
    // left operand: "5 < f(x)" is handled as "f(x) > 5". "==" and "!=" pass through unchanged.
    String inv = invertOp(normalizeOp(ctx.op().getText()));
    return handleFuncVsLiteral(ctx.rhs, inv, ctx.lhs);
  }

  @Override
  public RuleParser.ParsedRule visitPhOpFuncClause(ObaasExprParser.PhOpFuncClauseContext ctx) {
    if (ctx == null) return empty();
    // Same mirroring as the literal case, so handleFuncVsPlaceholder always sees the function on
    // the left.
    String inv = invertOp(normalizeOp(ctx.op().getText()));
    return handleFuncVsPlaceholder(ctx.rhs, inv, ctx.lhs);
  }

  // -------------------------------------------------------------------------
  // Atoms
  // -------------------------------------------------------------------------

  @Override
  public RuleParser.ParsedRule visitIsNullCheck(ObaasExprParser.IsNullCheckContext ctx) {
    java.util.List<RuleParser.ContextPrecondition> pre = new java.util.ArrayList<>();
    boolean unsupported = false;

    // An unparsable placeholder (-1) or an unbound or empty binding gives empty(): no constraint,
    // and not flagged unsupported.
    int phIdx = phIndex(ctx.placeholder());
    if (phIdx < 0) return empty();
    String bind = bindings.get(phIdx);
    if (bind == null || bind.isEmpty()) return empty();

    // Relies on getText joining the token texts, so "IS NOT NULL" is recognised as "isnotnull"
    // once lowercased; without that match the clause is treated as IS NULL.
    String isTxt = ctx.getText().toLowerCase();
    boolean isNot = isTxt.contains("isnotnull");

    // Only the NOT NULL form on a request value becomes a precondition, "exists:<binding>", e.g.
    // "exists:request.auth.uid".
    if (bind.startsWith("request.auth") || bind.startsWith("request.query")) {
      if (isNot) {
        pre.add(new RuleParser.ContextPrecondition("exists:" + bind));
      } else {
        // IS NULL on a context value is not supported.
        unsupported = true;
      }
    } else if (bind.startsWith("docId:")) {
      // For "docId:orders" the collection part "orders" is kept, giving
      // "path_docid_exists:orders".
      String coll = bind.substring("docId:".length());
      if (isNot) {
        pre.add(new RuleParser.ContextPrecondition("path_docid_exists:" + coll));
      } else {
        unsupported = true;
      }
    } else if (bind.startsWith("resource")) {
      unsupported = true;
    } else {
      unsupported = true;
    }
    // A NULL check never marks the rule unsatisfiable by itself.
    return new RuleParser.ParsedRule(pre, java.util.Map.of(), unsupported, false);
  }

  // -------------------------------------------------------------------------
  // comparison (specific alternatives)
  // -------------------------------------------------------------------------

  @Override
  public RuleParser.ParsedRule visitPhOpLit(ObaasExprParser.PhOpLitContext ctx) {
    if (ctx == null) return empty();
    String op = normalizeOp(ctx.op().getText());
    int ph = phIndex(ctx.lhs);
    // With ph equal to -1 the lookup finds no binding, so the clause falls into the empty() return
    // below.
    String bind = bindings.get(ph);
    if (bind == null || bind.isEmpty()) return empty();
    return fromBindOpLiteral(bind, op, ctx.rhs);
  }

  @Override
  public RuleParser.ParsedRule visitLitOpPh(ObaasExprParser.LitOpPhContext ctx) {
    if (ctx == null) return empty();
    String op = normalizeOp(ctx.op().getText());
    int ph = phIndex(ctx.rhs);
    String bind = bindings.get(ph);
    if (bind == null || bind.isEmpty()) return empty();
    // The placeholder is on the right, so the operator is mirrored before fromBindOpLiteral, which
    // treats the binding as the left side: "5 < :1" becomes ":1 > 5".
    String inv = invertOp(op);
    return fromBindOpLiteral(bind, inv, ctx.lhs);
  }

  /**
   * The comparison-level counterparts of the clause visitors above use the same normalisation,
   * inversion and helpers, so both parse routes produce identical ParsedRules.
   */
  @Override
  public RuleParser.ParsedRule visitFuncOpLit(ObaasExprParser.FuncOpLitContext ctx) {
    if (ctx == null) return empty();
    String op = normalizeOp(ctx.op().getText());
    return handleFuncVsLiteral(ctx.lhs, op, ctx.rhs);
  }

  @Override
  public RuleParser.ParsedRule visitFuncOpPh(ObaasExprParser.FuncOpPhContext ctx) {
    if (ctx == null) return empty();
    String op = normalizeOp(ctx.op().getText());
    return handleFuncVsPlaceholder(ctx.lhs, op, ctx.rhs);
  }

  @Override
  public RuleParser.ParsedRule visitLitOpFunc(ObaasExprParser.LitOpFuncContext ctx) {
    if (ctx == null) return empty();
    String op = normalizeOp(ctx.op().getText());
    String inv = invertOp(op);
    return handleFuncVsLiteral(ctx.rhs, inv, ctx.lhs);
  }

  @Override
  public RuleParser.ParsedRule visitPhOpFunc(ObaasExprParser.PhOpFuncContext ctx) {
    if (ctx == null) return empty();
    String op = normalizeOp(ctx.op().getText());
    String inv = invertOp(op);
    return handleFuncVsPlaceholder(ctx.rhs, inv, ctx.lhs);
  }

  @Override
  public RuleParser.ParsedRule visitPhOpPh(ObaasExprParser.PhOpPhContext ctx) {
    if (ctx == null) return empty();
    String op = normalizeOp(ctx.op().getText());
    int lIdx = phIndex(ctx.lhs);
    int rIdx = phIndex(ctx.rhs);
    // getOrDefault gives "" for unbound placeholders, which matches none of the prefixes below and
    // ends as unsupported.
    String lBind = bindings.getOrDefault(lIdx, "");
    String rBind = bindings.getOrDefault(rIdx, "");

    // When both sides are document ids, the comparison is passed on unchanged as
    // "path_docid_cmp2:<left>|<op>|<right>", e.g. "path_docid_cmp2:users|==|owners"; the operator
    // is not mirrored here.
    if (lBind != null && rBind != null && lBind.startsWith("docId:") && rBind.startsWith("docId:")) {
      String lColl = lBind.substring("docId:".length());
      String rColl = rBind.substring("docId:".length());
      java.util.List<RuleParser.ContextPrecondition> pre =
          java.util.List.of(
              new RuleParser.ContextPrecondition("path_docid_cmp2:" + lColl + "|" + op + "|" + rColl));
      return new RuleParser.ParsedRule(pre, java.util.Map.of(), false, false);
    }

    boolean lIsRes = lBind != null && lBind.startsWith("resource.data");
    boolean rIsRes = rBind != null && rBind.startsWith("resource.data");
    boolean lIsReq = lBind != null && lBind.startsWith("request.auth");
    boolean rIsReq = rBind != null && rBind.startsWith("request.auth");

    // Only a resource.data path paired with a request.auth value is accepted; request.query on
    // either side falls through to unsupported.
    if ((lIsRes && rIsReq) || (rIsRes && lIsReq)) {
      String resBind = lIsRes ? lBind : rBind;
      String reqBind = lIsReq ? lBind : rBind;
      java.util.List<RuleParser.ContextPrecondition> pre = new java.util.ArrayList<>();
      // Every accepted resource-versus-auth form first requires the auth value to exist, including
      // the order-operator form rejected below.
      pre.add(new RuleParser.ContextPrecondition("exists:" + reqBind));
      java.util.Map<String, RuleParser.FieldConstraint> res = new java.util.HashMap<>();
      if (op.equals("==")) {
        // The right-hand token is the binding name itself stored as text, not a literal value, so
        // the constraint refers to the request value by its path.
        com.fasterxml.jackson.databind.JsonNode rhsToken =
            new com.fasterxml.jackson.databind.node.TextNode(reqBind);
        res.put(resBind, RuleParser.FieldConstraint.forSingle(resBind, RuleParser.FieldConstraint.Kind.EQ_LITERAL, rhsToken));
        return new RuleParser.ParsedRule(pre, res, false, false);
      } else if (op.equals("!=")) {
        com.fasterxml.jackson.databind.JsonNode rhsToken =
            new com.fasterxml.jackson.databind.node.TextNode(reqBind);
        res.put(resBind, RuleParser.FieldConstraint.forSingle(resBind, RuleParser.FieldConstraint.Kind.NEQ_LITERAL, rhsToken));
        return new RuleParser.ParsedRule(pre, res, false, false);
      } else {
        // Order operators are written from the resource field's point of view. For ":1 < :2" with
        // :1 = request.auth.level and :2 = resource.data.min, the resource is on the right, "<" is
        // mirrored to ">", and the result is GT on resource.data.min.
        boolean resourceOnLeft = lIsRes;
        String effOp = op;
        if (!resourceOnLeft) {
          effOp = invertOp(op);
        }
        RuleParser.FieldConstraint.Kind k;
        switch (effOp) {
          case ">" -> k = RuleParser.FieldConstraint.Kind.GT;
          case ">=" -> k = RuleParser.FieldConstraint.Kind.GTE;
          case "<" -> k = RuleParser.FieldConstraint.Kind.LT;
          case "<=" -> k = RuleParser.FieldConstraint.Kind.LTE;
          // Any other operator keeps the exists precondition but adds no field constraint and
          // marks the rule unsupported.
          default -> {
            return new RuleParser.ParsedRule(pre, java.util.Map.of(), true, false);
          }
        }
        com.fasterxml.jackson.databind.JsonNode rhsTok =
            new com.fasterxml.jackson.databind.node.TextNode(reqBind);
        res.put(resBind, RuleParser.FieldConstraint.forSingle(resBind, k, rhsTok));
        return new RuleParser.ParsedRule(pre, res, false, false);
      }
    }

    // Covers every other pairing of bindings, such as two resource paths, two auth values or
    // request.query values.
    return new RuleParser.ParsedRule(java.util.List.of(), java.util.Map.of(), true, false);
  }

  @Override
  public RuleParser.ParsedRule visitPhInArray(ObaasExprParser.PhInArrayContext ctx) {
    if (ctx == null) return empty();
    // Membership of an auth value in a resource array. The right side is checked first, then the
    // left; either failing is unsupported.
    int lIdx = phIndex(ctx.lhs);
    int rIdx = phIndex(ctx.rhs);
    String lBind = bindings.getOrDefault(lIdx, "");
    String rBind = bindings.getOrDefault(rIdx, "");
    if (rBind == null || !rBind.startsWith("resource.data")) {
      return new RuleParser.ParsedRule(java.util.List.of(), java.util.Map.of(), true, false);
    }
    if (lBind == null || !lBind.startsWith("request.auth")) {
      return new RuleParser.ParsedRule(java.util.List.of(), java.util.Map.of(), true, false);
    }
    java.util.List<RuleParser.ContextPrecondition> pre = new java.util.ArrayList<>();
    pre.add(new RuleParser.ContextPrecondition("exists:" + lBind));
    java.util.Map<String, RuleParser.FieldConstraint> res = new java.util.HashMap<>();
    // The single ARRAY_HAS_ANY token is the auth binding name as text, so the array must contain
    // the value found at that request path. The value must also exist.
    com.fasterxml.jackson.databind.JsonNode token =
        new com.fasterxml.jackson.databind.node.TextNode(lBind);
    res.put(rBind, RuleParser.FieldConstraint.forList(rBind, RuleParser.FieldConstraint.Kind.ARRAY_HAS_ANY, java.util.List.of(token)));
    return new RuleParser.ParsedRule(pre, res, false, false);
  }

  @Override
  public RuleParser.ParsedRule visitLitInArray(ObaasExprParser.LitInArrayContext ctx) {
    if (ctx == null) return empty();
    int rIdx = phIndex(ctx.rhs);
    String rBind = bindings.getOrDefault(rIdx, "");
    if (rBind == null || !rBind.startsWith("resource.data")) {
      return new RuleParser.ParsedRule(java.util.List.of(), java.util.Map.of(), true, false);
    }
    java.util.Map<String, RuleParser.FieldConstraint> res = new java.util.HashMap<>();
    // A literal in a resource array becomes ARRAY_HAS_ANY with that one literal and no
    // preconditions. Any other array binding is unsupported.
    com.fasterxml.jackson.databind.JsonNode v = toJsonNode(ctx.lhs);
    res.put(rBind, RuleParser.FieldConstraint.forList(rBind, RuleParser.FieldConstraint.Kind.ARRAY_HAS_ANY, java.util.List.of(v)));
    return new RuleParser.ParsedRule(java.util.List.of(), res, false, false);
  }

  @Override
  public RuleParser.ParsedRule visitPhInSet(ObaasExprParser.PhInSetContext ctx) {
    if (ctx == null) return empty();
    int lIdx = phIndex(ctx.lhs);
    String lBind = bindings.getOrDefault(lIdx, "");
    // The set text is read before the binding is checked; it is only parsed in the two accepted
    // branches.
    String arrTxt = ctx.rhs.getText();
    if (lBind == null || lBind.isEmpty()) return empty();
    // A resource field inside a literal set becomes an IN constraint carrying the parsed set
    // values.
    if (lBind.startsWith("resource.data")) {
      java.util.List<com.fasterxml.jackson.databind.JsonNode> values = parseArrayValues(arrTxt);
      java.util.Map<String, RuleParser.FieldConstraint> res = new java.util.HashMap<>();
      res.put(lBind, RuleParser.FieldConstraint.forList(lBind, RuleParser.FieldConstraint.Kind.IN, values));
      return new RuleParser.ParsedRule(java.util.List.of(), res, false, false);
    }
    if (!lBind.startsWith("request.auth") && !lBind.startsWith("request.query")) {
      return new RuleParser.ParsedRule(java.util.List.of(), java.util.Map.of(), true, false);
    }
    // A context value inside a literal set becomes "ctx_in:<binding>|<compact JSON array>", e.g.
    // "ctx_in:request.auth.role|[\"admin\",\"editor\"]".
    java.util.List<RuleParser.ContextPrecondition> pre = new java.util.ArrayList<>();
    pre.add(new RuleParser.ContextPrecondition(
        "ctx_in:" + lBind + "|" + serializeArrayValues(parseArrayValues(arrTxt))));
    return new RuleParser.ParsedRule(pre, java.util.Map.of(), false, false);
  }

  @Override
  public RuleParser.ParsedRule visitLitInSet(ObaasExprParser.LitInSetContext ctx) {
    if (ctx == null) return empty();
    String arrTxt = ctx.rhs.getText();
    // Both sides are constants, so membership is decided now. JsonNode.equals depends on node
    // type: the text "1" does not match the number 1, and the number 1 does not match 1.0.
    java.util.List<com.fasterxml.jackson.databind.JsonNode> values = parseArrayValues(arrTxt);
    com.fasterxml.jackson.databind.JsonNode v = toJsonNode(ctx.lhs);
    boolean contains = false;
    for (com.fasterxml.jackson.databind.JsonNode n : values) {
      if (n.equals(v)) {
        contains = true;
        break;
      }
    }
    // Constant membership: either always true or never satisfiable.
    return contains
        ? empty()
        : new RuleParser.ParsedRule(java.util.List.of(), java.util.Map.of(), false, true);
  }

  @Override
  public RuleParser.ParsedRule visitLitOpLit(ObaasExprParser.LitOpLitContext ctx) {
    if (ctx == null) return empty();
    String op = normalizeOp(ctx.op().getText());
    com.fasterxml.jackson.databind.JsonNode a = toJsonNode(ctx.lhs);
    com.fasterxml.jackson.databind.JsonNode b = toJsonNode(ctx.rhs);
    // evalConst returns true when the constant comparison is false. For "3 > 5" it returns true
    // and the clause is unsatisfiable; for "3 < 5" it returns false and the clause adds nothing;
    // null means undecidable and the clause is unsupported.
    Boolean unsat = evalConst(op, a, b);
    if (unsat == null) {
      return new RuleParser.ParsedRule(java.util.List.of(), java.util.Map.of(), true, false);
    }
    if (unsat) {
      return new RuleParser.ParsedRule(java.util.List.of(), java.util.Map.of(), false, true);
    }
    return empty();
  }

  /**
   * The neutral result: no preconditions, no constraints, neither flag. Clauses that are always
   * true or have nothing to add return it.
   */
  private static RuleParser.ParsedRule empty() {
    return new RuleParser.ParsedRule(
        java.util.List.of(), java.util.Map.of(), false, false);
  }

  // -------------------------------------------------------------------------
  // index target resolution (placeholder | getObjPath | sqArray | toChar)
  // -------------------------------------------------------------------------

  private String indexTargetToPath(ObaasExprParser.IndexTargetContext it) {
    // A TO_CHAR-wrapped placeholder and a bare one resolve to the same binding; the wrapper does
    // not change the path.
    if (it == null) return "";
    if (it.TO_CHAR() != null && it.placeholder() != null) {
      int ph = phIndex(it.placeholder());
      return bindings.getOrDefault(ph, "");
    }
    if (it.placeholder() != null) {
      int ph = phIndex(it.placeholder());
      return bindings.getOrDefault(ph, "");
    }
    if (it.getObjPath() != null) {
      return getObjPathToResourcePath(it.getObjPath());
    }
    // A quoted array target is returned without its outer quotes, e.g. "'a.b'" becomes "a.b";
    // unquoted text is returned as-is.
    if (it.sqArray() != null) {
      String t = it.sqArray().getText();
      if (t != null && t.length() >= 2 && t.startsWith("'") && t.endsWith("'")) {
        return t.substring(1, t.length() - 1);
      }
      return t;
    }
    return "";
  }

  /**
   * Converts the property placeholders of a getObjPath (all but the first) to a resource.* path.
   */
  private String getObjPathToResourcePath(ObaasExprParser.GetObjPathContext gp) {
    // The first collected placeholder is the base object and is skipped; only the property
    // placeholders are resolved through bindings. Unbound ones are dropped. For bindings [x,
    // "resource.data", "owner"] the result is "resource.data.owner".
    java.util.List<Integer> phs = new java.util.ArrayList<>();
    collectGetObjPlaceholders(gp, phs);
    java.util.List<String> parts = new java.util.ArrayList<>();
    for (int i = 1; i < phs.size(); i++) {
      int idx = phs.get(i);
      String b = bindings.get(idx);
      if (b != null) parts.add(b);
    }
    return normalizeResourcePath(parts.toArray(new String[0]));
  }

  /** Base template and dotted property path resolved from a getObjPath. */
  private static final class GetObjResolvedPath {
    final String baseTemplate;
    final String propPath;

    GetObjResolvedPath(String baseTemplate, String propPath) {
      this.baseTemplate = baseTemplate;
      this.propPath = propPath;
    }
  }

  /**
   * Maps the base placeholder of a getObjPath to a template and the remaining placeholders to a
   * dotted property path of scalar literals. Returns null for resource bases or unresolvable parts.
   */
  private GetObjResolvedPath getObjPathToResolvedPath(ObaasExprParser.GetObjPathContext gp) {
    // The base binding picks the template. A "docId:" binding goes through bindingToTemplate; a
    // request path does too, but is rejected if it embeds a resource value; anything else has its
    // dots turned into slashes with leading slashes removed. "users.request.auth.uid" becomes
    // "/users/{request.auth.uid}".
    java.util.List<Integer> phs = new java.util.ArrayList<>();
    collectGetObjPlaceholders(gp, phs);
    if (phs.isEmpty()) return null;
    int baseIdx = phs.get(0);
    String baseBind = bindings.getOrDefault(baseIdx, "");
    if (baseBind == null || baseBind.isEmpty()) return null;
    if (baseBind.startsWith("resource")) return null;
    String baseTemplate;
    if (baseBind.startsWith("docId:")) {
      baseTemplate = bindingToTemplate(baseBind);
    } else if (baseBind.contains("request")) {
      baseTemplate = bindingToTemplate(baseBind);
      if (baseTemplate.contains("{resource.")) return null;
    } else {
      baseTemplate = baseBind.replace('.', '/');
      while (baseTemplate.startsWith("/")) baseTemplate = baseTemplate.substring(1);
    }
    // Property names come from the rule's scalar tokens, not from bindings, and one missing or
    // empty name voids the whole path. Names "profile" and "age" give the propPath "profile.age".
    java.util.List<String> parts = new java.util.ArrayList<>();
    for (int i = 1; i < phs.size(); i++) {
      int idx = phs.get(i);
      String s = simpleScalar(rule, idx);
      if (s == null || s.isEmpty()) return null;
      parts.add(s);
    }
    String propPath = String.join(".", parts);
    return new GetObjResolvedPath(baseTemplate, propPath);
  }

  private static void collectGetObjPlaceholders(ObaasExprParser.GetObjPathContext gp, java.util.List<Integer> out) {
    if (gp == null) return;
    // Recursion appends the innermost GET_OBAAS placeholder first, then each GET_OBJ property
    // placeholder from inner to outer. Callers depend on index 0 being the base.
    if (gp.GET_OBAAS() != null && gp.placeholder() != null) {
      out.add(phIndex(gp.placeholder()));
    } else if (gp.GET_OBJ() != null) {
      if (gp.getObjPath() != null) collectGetObjPlaceholders(gp.getObjPath(), out);
      if (gp.placeholder() != null) out.add(phIndex(gp.placeholder()));
    }
  }

  /**
   * Builds "resource" plus each non-empty part, stripping a leading "resource." from the parts.
   * ["resource.data", "owner"] gives "resource.data.owner", and a part equal to "resource" adds
   * nothing.
   */
  private static String normalizeResourcePath(String... parts) {
    StringBuilder sb = new StringBuilder("resource");
    if (parts != null) {
      for (String p : parts) {
        if (p == null || p.isEmpty()) continue;
        String q = p;
        if ("resource".equals(q)) {
          q = "";
        } else if (q.startsWith("resource.")) {
          q = q.substring("resource.".length());
        }
        if (q.isEmpty()) continue;
        sb.append('.').append(q);
      }
    }
    return sb.toString();
  }

  // -------------------------------------------------------------------------
  // Shared helpers
  // -------------------------------------------------------------------------

  private RuleParser.ParsedRule handleFuncVsLiteral(
      ObaasExprParser.FuncCallContext f, String op, ObaasExprParser.LiteralContext lit) {
    String txt = f.getText().toLowerCase();

    // Lower, upper, replace, trim, size, split, regexp and math functions are tried first. A
    // non-null result ends handling; null means the name was not one of those, and dispatch
    // continues by function name below.
    RuleParser.ParsedRule maybeFn = tryBuildFnCmpPrecondition(f, op, lit);
    if (maybeFn != null) return maybeFn;

    if (txt.startsWith("exists_obaas(")) {
      if (lit == null) return new RuleParser.ParsedRule(java.util.List.of(), java.util.Map.of(), true, false);
      String rhs = literalRaw(lit);
      // Only "== true" or "!= false" are taken as a positive existence test, handled like a bare
      // exists_obaas call; every other comparison is unsupported.
      if ((("==".equals(op) && rhs.equalsIgnoreCase("true")) || ("!=".equals(op) && rhs.equalsIgnoreCase("false")))) {
        return handleExistsObaas(f);
      }
      return new RuleParser.ParsedRule(java.util.List.of(), java.util.Map.of(), true, false);
    }
    if (txt.startsWith("index_obaas(")) {
      // index_obaas comparisons are not supported.
      return new RuleParser.ParsedRule(java.util.List.of(), java.util.Map.of(), true, false);
    }
    if (txt.startsWith("get_obj(")) {
      // Comparison of a get_obj property chain against a literal.
      if (lit != null) {
        GetObjResolvedPath p = getObjPathToResolvedPath(f.getObjPath());
        if (p == null || p.baseTemplate == null || p.baseTemplate.isEmpty() || p.propPath == null) {
          return new RuleParser.ParsedRule(java.util.List.of(), java.util.Map.of(), true, false);
        }
        // The literal is kept as raw token text, quotes included, in the precondition string.
        String litNorm = literalRaw(lit);
        java.util.List<RuleParser.ContextPrecondition> pre = new java.util.ArrayList<>();
        // Equality uses its own encoding, "get_obj_chain_eq:<template>|<props>=<literal>"; other
        // operators go into "get_obj_chain_cmp:<template>|<props>|<op>|<literal>".
        if ("==".equals(op) || "=".equals(op)) {
          pre.add(new RuleParser.ContextPrecondition(
              "get_obj_chain_eq:" + p.baseTemplate + "|" + p.propPath + "=" + litNorm));
          return new RuleParser.ParsedRule(pre, java.util.Map.of(), false, false);
        }
        pre.add(new RuleParser.ContextPrecondition(
            "get_obj_chain_cmp:" + p.baseTemplate + "|" + p.propPath + "|" + op + "|" + litNorm));
        return new RuleParser.ParsedRule(pre, java.util.Map.of(), false, false);
      }
      return new RuleParser.ParsedRule(java.util.List.of(), java.util.Map.of(), true, false);
    }
    if (txt.startsWith("has_obaas(")) {
      String callText = f.getText();
      // Arguments are read as (target, array, mode). The mode is found by substring in the third
      // argument, checked in the order hasAll, hasAny, hasOnly.
      java.util.List<String> args = parseFuncArgs(callText);
      if (args.size() < 3 || lit == null) return new RuleParser.ParsedRule(java.util.List.of(), java.util.Map.of(), true, false);
      String rhs = literalRaw(lit);
      boolean rhsIsBool = rhs.equalsIgnoreCase("true") || rhs.equalsIgnoreCase("false");
      boolean rhsBool = rhs.equalsIgnoreCase("true");
      boolean hasAll = args.get(2).toLowerCase().contains("hasall");
      boolean hasAny = args.get(2).toLowerCase().contains("hasany");
      boolean hasOnly = args.get(2).toLowerCase().contains("hasonly");

      String arg0 = args.get(0).trim();

      // The target is a placeholder; its binding decides whether a precondition or a field
      // constraint is built.
      if (arg0.startsWith(":")) {
        int ph = phIndexFromString(arg0);
        String bind = bindings.get(ph);

        if (bind != null && (bind.startsWith("request.auth") || bind.startsWith("request.query"))) {
          String arrArg = args.get(1).trim();
          if (!rhsIsBool) return new RuleParser.ParsedRule(java.util.List.of(), java.util.Map.of(), true, false);
          // The array argument must at least begin with a single quote; a bare placeholder or
          // other expression is unsupported here.
          if (!((arrArg.startsWith("'[") && arrArg.endsWith("']")) || arrArg.startsWith("'"))) {
            return new RuleParser.ParsedRule(java.util.List.of(), java.util.Map.of(), true, false);
          }
          // The array is rewritten as compact JSON so that equal lists encode the same way, giving
          // e.g. "fn_cmp:HAS_OBAAS|request.auth.roles|'[\"admin\"]',hasAny|==|true".
          arrArg = normalizeArrayLiteral(arrArg);
          String mode = hasAll ? "hasAll" : (hasAny ? "hasAny" : (hasOnly ? "hasOnly" : ""));
          if (mode.isEmpty()) return new RuleParser.ParsedRule(java.util.List.of(), java.util.Map.of(), true, false);
          java.util.List<RuleParser.ContextPrecondition> pre = new java.util.ArrayList<>();
          pre.add(new RuleParser.ContextPrecondition(
              "fn_cmp:HAS_OBAAS|" + bind + "|" + arrArg + "," + mode + "|" + op + "|" + rhs));
          return new RuleParser.ParsedRule(pre, java.util.Map.of(), false, false);
        }

        if (bind != null && bind.startsWith("resource.data")) {
          if (!("==".equals(op) && rhsIsBool && rhsBool)) {
            // Negated/compare direction dropped to Unsupported.
            return new RuleParser.ParsedRule(java.util.List.of(), java.util.Map.of(), true, false);
          }
          // Only the positive "== true" test on a resource array is converted. hasOnly has no
          // field-constraint kind, so it is unsupported; hasAll gives ARRAY_HAS_ALL and any other
          // mode gives ARRAY_HAS_ANY.
          if (hasOnly) return new RuleParser.ParsedRule(java.util.List.of(), java.util.Map.of(), true, false);

          java.util.List<com.fasterxml.jackson.databind.JsonNode> values = parseArrayValues(args.get(1));
          RuleParser.FieldConstraint.Kind kind =
              hasAll
                  ? RuleParser.FieldConstraint.Kind.ARRAY_HAS_ALL
                  : RuleParser.FieldConstraint.Kind.ARRAY_HAS_ANY;
          java.util.Map<String, RuleParser.FieldConstraint> res = new java.util.HashMap<>();
          res.put(bind, RuleParser.FieldConstraint.forList(bind, kind, values));
          return new RuleParser.ParsedRule(java.util.List.of(), res, false, false);
        }
        return new RuleParser.ParsedRule(java.util.List.of(), java.util.Map.of(), true, false);
      }

      // Both arrays are literals, so the test is computed now. Elements are compared by asText, so
      // the number 1 and the text "1" count as equal.
      if (arg0.startsWith("'[") && args.get(1).trim().startsWith("'[")) {
        if (!rhsIsBool) return new RuleParser.ParsedRule(java.util.List.of(), java.util.Map.of(), true, false);
        boolean rhsB = rhs.equalsIgnoreCase("true");
        java.util.List<com.fasterxml.jackson.databind.JsonNode> a = parseArrayValues(arg0);
        java.util.List<com.fasterxml.jackson.databind.JsonNode> b = parseArrayValues(args.get(1));
        java.util.Set<String> A = new java.util.HashSet<>();
        for (var nn : a) A.add(nn.asText());
        java.util.Set<String> B = new java.util.HashSet<>();
        for (var nn : b) B.add(nn.asText());
        boolean result;
        // A is the first array and B the second. hasAll means A contains all of B, hasAny means
        // they share an element, and hasOnly means every element of A is in B, which holds for an
        // empty A. With A=[a,b] and B=[a], hasAll is true, so "== false" makes the clause
        // unsatisfiable.
        if (hasAll) result = A.containsAll(B);
        else if (hasAny) {
          result = false;
          for (String v : B) {
            if (A.contains(v)) {
              result = true;
              break;
            }
          }
        } else if (hasOnly) {
          result = A.isEmpty() || A.stream().allMatch(B::contains);
        } else {
          return new RuleParser.ParsedRule(java.util.List.of(), java.util.Map.of(), true, false);
        }
        boolean unsatHere;
        // Against a boolean only "==" and "!=" make sense; any order operator marks the clause
        // unsatisfiable.
        if (op.equals("==")) unsatHere = (result != rhsB);
        else if (op.equals("!=")) unsatHere = (result == rhsB);
        else unsatHere = true;
        return unsatHere
            ? new RuleParser.ParsedRule(java.util.List.of(), java.util.Map.of(), false, true)
            : empty();
      }

      return new RuleParser.ParsedRule(java.util.List.of(), java.util.Map.of(), true, false);
    }
    if (txt.startsWith("in_obaas(")) {
      // Only the positive == true form is supported.
      if (!("==".equals(op)) || lit == null || !literalRaw(lit).equalsIgnoreCase("true")) {
        return new RuleParser.ParsedRule(java.util.List.of(), java.util.Map.of(), true, false);
      }
      String callText = f.getText();
      java.util.List<String> args = parseFuncArgs(callText);
      // args[0] is the value and args[1] is either a placeholder naming a resource array or a
      // literal array.
      if (args.size() < 2) return new RuleParser.ParsedRule(java.util.List.of(), java.util.Map.of(), true, false);
      String arg0 = args.get(0).trim();
      String arg1 = args.get(1).trim();
      int ph0 = phIndexFromString(arg0);
      String b0 = bindings.get(ph0);
      // A placeholder second argument means an auth/query value inside a resource array. This
      // becomes ARRAY_HAS_ANY on the array, with the context binding name as its token, plus an
      // exists precondition.
      if (arg1.startsWith(":")) {
        int ph1 = phIndexFromString(arg1);
        String b1 = bindings.getOrDefault(ph1, "");
        if (b0 != null && (b0.startsWith("request.auth") || b0.startsWith("request.query")) && b1 != null && b1.startsWith("resource.data")) {
          java.util.List<RuleParser.ContextPrecondition> pre = new java.util.ArrayList<>();
          pre.add(new RuleParser.ContextPrecondition("exists:" + b0));
          java.util.Map<String, RuleParser.FieldConstraint> res = new java.util.HashMap<>();
          com.fasterxml.jackson.databind.JsonNode token =
              new com.fasterxml.jackson.databind.node.TextNode(b0);
          res.put(b1, RuleParser.FieldConstraint.forList(b1, RuleParser.FieldConstraint.Kind.ARRAY_HAS_ANY, java.util.List.of(token)));
          return new RuleParser.ParsedRule(pre, res, false, false);
        }
        return new RuleParser.ParsedRule(java.util.List.of(), java.util.Map.of(), true, false);
      }
      // A literal second argument becomes IN on a resource field, or a "ctx_in:" precondition for
      // a context value; other bindings are unsupported.
      java.util.List<com.fasterxml.jackson.databind.JsonNode> values = parseArrayValues(arg1);
      if (b0 != null && b0.startsWith("resource.data")) {
        java.util.Map<String, RuleParser.FieldConstraint> res = new java.util.HashMap<>();
        res.put(b0, RuleParser.FieldConstraint.forList(b0, RuleParser.FieldConstraint.Kind.IN, values));
        return new RuleParser.ParsedRule(java.util.List.of(), res, false, false);
      }
      if (b0 != null && (b0.startsWith("request.auth") || b0.startsWith("request.query"))) {
        java.util.List<RuleParser.ContextPrecondition> pre = new java.util.ArrayList<>();
        pre.add(new RuleParser.ContextPrecondition("ctx_in:" + b0 + "|" + serializeArrayValues(values)));
        return new RuleParser.ParsedRule(pre, java.util.Map.of(), false, false);
      }
      return new RuleParser.ParsedRule(java.util.List.of(), java.util.Map.of(), true, false);
    }
    // Any other function compared with a literal, including unknown names, is unsupported.
    return new RuleParser.ParsedRule(java.util.List.of(), java.util.Map.of(), true, false);
  }

  private RuleParser.ParsedRule handleFuncVsPlaceholder(
      ObaasExprParser.FuncCallContext f, String op, ObaasExprParser.PlaceholderContext rhsPhCtx) {
    String txt = f.getText().toLowerCase();

    // Only get_obj is accepted against a placeholder; every other function is unsupported.
    if (txt.startsWith("get_obj(")) {
      java.util.List<Integer> phs = new java.util.ArrayList<>();
      collectGetObjPlaceholders(f.getObjPath(), phs);
      if (phs.size() < 1) return new RuleParser.ParsedRule(java.util.List.of(), java.util.Map.of(), true, false);

      int iIdx = phs.get(0);
      String iBind = bindings.getOrDefault(iIdx, "");
      // Unlike the literal path, any base binding that merely contains "resource" is rejected
      // before the template is built.
      if (iBind.contains("resource")) return new RuleParser.ParsedRule(java.util.List.of(), java.util.Map.of(), true, false);

      String tmpl = bindingToTemplate(iBind);
      if (tmpl.contains("{resource.")) return new RuleParser.ParsedRule(java.util.List.of(), java.util.Map.of(), true, false);

      java.util.List<String> parts = new java.util.ArrayList<>();
      for (int k = 1; k < phs.size(); k++) {
        int idx = phs.get(k);
        String p = simpleScalar(rule, idx);
        if (p == null || p.isEmpty()) return new RuleParser.ParsedRule(java.util.List.of(), java.util.Map.of(), true, false);
        parts.add(p);
      }
      String propPath = String.join(".", parts);

      // The right-hand binding must not be a resource path. An unbound placeholder leaves an empty
      // last segment in the encoded string.
      int rhsPh = phIndex(rhsPhCtx);
      String rhsBind = bindings.getOrDefault(rhsPh, "");
      if (rhsBind.equals("resource") || rhsBind.startsWith("resource.")) {
        return new RuleParser.ParsedRule(java.util.List.of(), java.util.Map.of(), true, false);
      }

      java.util.List<RuleParser.ContextPrecondition> pre = new java.util.ArrayList<>();
      // Encoded as "get_const_cmp:<template>|<props>|<op>|<binding>", e.g.
      // "get_const_cmp:/users/{request.auth.uid}|role|==|request.query.role".
      pre.add(new RuleParser.ContextPrecondition("get_const_cmp:" + tmpl + "|" + propPath + "|" + op + "|" + rhsBind));
      return new RuleParser.ParsedRule(pre, java.util.Map.of(), false, false);
    }
    return new RuleParser.ParsedRule(java.util.List.of(), java.util.Map.of(), true, false);
  }

  private RuleParser.ParsedRule tryBuildFnCmpPrecondition(
      ObaasExprParser.FuncCallContext f, String op, ObaasExprParser.LiteralContext lit) {
    // Returns null to mean "not handled here" so the caller keeps dispatching; any non-null result
    // is final, including unsupported ones.
    if (f == null || lit == null) return null;
    String lower = f.getText().toLowerCase();
    String fn;
    if (lower.startsWith("lower(")) fn = "LOWER";
    else if (lower.startsWith("upper(")) fn = "UPPER";
    else if (lower.startsWith("replace(")) fn = "REPLACE";
    else if (lower.startsWith("trim(")) fn = "TRIM";
    else if (lower.startsWith("size_obaas(")) fn = "SIZE";
    else if (lower.startsWith("split_obaas(")) fn = "SPLIT";
    else if (lower.startsWith("regexp_like(")) fn = "REGEXP_LIKE";
    else if (lower.startsWith("to_boolean(")) fn = "TO_BOOLEAN";
    // Math
    else if (lower.startsWith("abs(")) fn = "ABS";
    else if (lower.startsWith("ceil(")) fn = "CEIL";
    else if (lower.startsWith("floor(")) fn = "FLOOR";
    else if (lower.startsWith("power(")) fn = "POWER";
    else if (lower.startsWith("round(")) fn = "ROUND";
    else if (lower.startsWith("sqrt(")) fn = "SQRT";
    else return null;

    java.util.List<String> args = parseFuncArgs(f.getText());
    if (args.isEmpty()) return null;

    // A placeholder base must bind to a request.auth or request.query value; resource.data and
    // every other binding are unsupported. A non-placeholder base, such as a quoted string, is
    // kept as raw text.
    String baseTok = args.get(0);
    String baseBind;
    if (baseTok.startsWith(":")) {
      int ph = phIndexFromString(baseTok);
      baseBind = bindings.getOrDefault(ph, "");
      if (baseBind.startsWith("resource.data")) {
        return new RuleParser.ParsedRule(java.util.List.of(), java.util.Map.of(), true, false);
      }
      if (!baseBind.startsWith("request.auth") && !baseBind.startsWith("request.query")) {
        return new RuleParser.ParsedRule(java.util.List.of(), java.util.Map.of(), true, false);
      }
    } else {
      baseBind = baseTok;
    }

    // Arguments after the first are joined with commas, untrimmed of their quotes. "round(:1, 2) >
    // 3" with :1 = request.query.x gives "fn_cmp:ROUND|request.query.x|2|>|3".
    String extraArgs = "";
    if (args.size() > 1) {
      StringBuilder sb = new StringBuilder();
      for (int i = 1; i < args.size(); i++) {
        if (i > 1) sb.append(',');
        sb.append(args.get(i));
      }
      extraArgs = sb.toString();
    }

    String rhs = literalRaw(lit);
    // For split the literal is expected to be an array, so it is rewritten in canonical form;
    // other functions keep the raw literal text. "lower(:2) == 'admin'" gives
    // "fn_cmp:LOWER|request.auth.role||==|'admin'".
    if ("SPLIT".equals(fn)) rhs = normalizeArrayLiteral(rhs);

    java.util.List<RuleParser.ContextPrecondition> pre = new java.util.ArrayList<>();
    pre.add(new RuleParser.ContextPrecondition("fn_cmp:" + fn + "|" + baseBind + "|" + extraArgs + "|" + op + "|" + rhs));
    return new RuleParser.ParsedRule(pre, java.util.Map.of(), false, false);
  }

  /**
   * Returns the negation of the comparison (true means unsatisfiable), or null when it cannot be
   * decided.
   */
  private static Boolean evalConst(String op, com.fasterxml.jackson.databind.JsonNode a, com.fasterxml.jackson.databind.JsonNode b) {
    try {
      // Numbers are compared as BigDecimal via compareTo, which ignores scale, so 1 == 1.0 holds.
      // An unknown operator gives truth false and so reports unsatisfiable.
      if (a.isNumber() && b.isNumber()) {
        java.math.BigDecimal aa = a.decimalValue();
        java.math.BigDecimal bb = b.decimalValue();
        int cmp = aa.compareTo(bb);
        boolean truth =
            switch (op) {
              case "==" -> cmp == 0;
              case "!=" -> cmp != 0;
              case ">" -> cmp > 0;
              case ">=" -> cmp >= 0;
              case "<" -> cmp < 0;
              case "<=" -> cmp <= 0;
              default -> false;
            };
        return !truth;
      }
      // Non-numeric values only support equality, decided by JsonNode.equals; a number against
      // text is never equal. Order operators on them return null.
      return switch (op) {
        case "==" -> !a.equals(b);
        case "!=" -> a.equals(b);
        case ">", ">=", "<", "<=" -> null;
        default -> null;
      };
    } catch (Exception e) {
      return null;
    }
  }

  private RuleParser.ParsedRule fromBindOpLiteral(
      String bind, String op, ObaasExprParser.LiteralContext litCtx) {
    java.util.List<RuleParser.ContextPrecondition> pre = new java.util.ArrayList<>();
    java.util.Map<String, RuleParser.FieldConstraint> res = new java.util.HashMap<>();
    boolean unsupported = false;

    // An unrecognised operator on a resource field gives empty(): no constraint is added and the
    // rule is not flagged.
    if (bind.startsWith("resource.data")) {
      RuleParser.FieldConstraint.Kind kind =
          switch (op) {
            case "==" -> RuleParser.FieldConstraint.Kind.EQ_LITERAL;
            case "!=" -> RuleParser.FieldConstraint.Kind.NEQ_LITERAL;
            case ">" -> RuleParser.FieldConstraint.Kind.GT;
            case ">=" -> RuleParser.FieldConstraint.Kind.GTE;
            case "<" -> RuleParser.FieldConstraint.Kind.LT;
            case "<=" -> RuleParser.FieldConstraint.Kind.LTE;
            default -> null;
          };
      if (kind == null) return empty();
      // The literal is stored as a typed JSON node, so 'abc' becomes text and 42 a number in the
      // constraint.
      com.fasterxml.jackson.databind.JsonNode v = toJsonNode(litCtx);
      res.put(bind, RuleParser.FieldConstraint.forSingle(bind, kind, v));
    } else if (bind.startsWith("request.auth") || bind.startsWith("request.query")) {
      // Context comparisons keep the raw literal text, quotes included, e.g.
      // "ctx_cmp:request.auth.age|>=|18".
      pre.add(new RuleParser.ContextPrecondition("ctx_cmp:" + bind + "|" + op + "|" + literalRaw(litCtx)));
    } else if (bind.startsWith("docId:")) {
      // For "docId:users" and "== 'u1'" this gives "path_docid_cmp:users|==|'u1'".
      String coll = bind.substring("docId:".length());
      pre.add(new RuleParser.ContextPrecondition("path_docid_cmp:" + coll + "|" + op + "|" + literalRaw(litCtx)));
    } else {
      unsupported = true;
    }
    return new RuleParser.ParsedRule(pre, res, unsupported, false);
  }

  @Override
  public RuleParser.ParsedRule visitFuncCall(ObaasExprParser.FuncCallContext f) {
    if (f == null) return empty();
    String txt = f.getText();
    String lower = txt.toLowerCase();

    if (lower.startsWith("has_obaas(")) {
      String callText = f.getText();
      java.util.List<String> args = parseFuncArgs(callText);
      // A has_obaas call with fewer than three arguments is dropped as empty() rather than marked
      // unsupported.
      if (args.size() < 3) return empty();
      int ph = phIndexFromString(args.get(0));
      String bind = bindings.get(ph);
      boolean hasAll = args.get(2).toLowerCase().contains("hasall");
      boolean hasOnly = args.get(2).toLowerCase().contains("hasonly");

      java.util.List<com.fasterxml.jackson.databind.JsonNode> values = parseArrayValues(args.get(1));

      // On a resource array, hasAll gives ARRAY_HAS_ALL and every other mode, including hasAny,
      // gives ARRAY_HAS_ANY; hasOnly is unsupported. Any non-resource target is unsupported.
      if (bind != null && bind.startsWith("resource.data")) {
        if (hasOnly) {
          return new RuleParser.ParsedRule(java.util.List.of(), java.util.Map.of(), true, false);
        }
        RuleParser.FieldConstraint.Kind kind =
            hasAll
                ? RuleParser.FieldConstraint.Kind.ARRAY_HAS_ALL
                : RuleParser.FieldConstraint.Kind.ARRAY_HAS_ANY;
        java.util.Map<String, RuleParser.FieldConstraint> res = new java.util.HashMap<>();
        res.put(bind, RuleParser.FieldConstraint.forList(bind, kind, values));
        return new RuleParser.ParsedRule(java.util.List.of(), res, false, false);
      }
      return new RuleParser.ParsedRule(java.util.List.of(), java.util.Map.of(), true, false);
    }

    // Same conversion as the "in_obaas(...) == true" comparison in handleFuncVsLiteral, so the
    // bare and compared forms agree.
    if (lower.startsWith("in_obaas(")) {
      String callText = f.getText();
      java.util.List<String> args = parseFuncArgs(callText);
      if (args.size() < 2) return empty();
      String arg0 = args.get(0).trim();
      String arg1 = args.get(1).trim();

      int ph0 = phIndexFromString(arg0);
      String b0 = bindings.get(ph0);

      if (arg1.startsWith(":")) {
        int ph1 = phIndexFromString(arg1);
        String b1 = bindings.getOrDefault(ph1, "");

        if (b0 != null && (b0.startsWith("request.auth") || b0.startsWith("request.query")) && b1 != null && b1.startsWith("resource.data")) {
          java.util.List<RuleParser.ContextPrecondition> pre = new java.util.ArrayList<>();
          pre.add(new RuleParser.ContextPrecondition("exists:" + b0));
          java.util.Map<String, RuleParser.FieldConstraint> res = new java.util.HashMap<>();
          com.fasterxml.jackson.databind.JsonNode token =
              new com.fasterxml.jackson.databind.node.TextNode(b0);
          res.put(b1, RuleParser.FieldConstraint.forList(b1, RuleParser.FieldConstraint.Kind.ARRAY_HAS_ANY, java.util.List.of(token)));
          return new RuleParser.ParsedRule(pre, res, false, false);
        }
        return new RuleParser.ParsedRule(java.util.List.of(), java.util.Map.of(), true, false);
      }

      java.util.List<com.fasterxml.jackson.databind.JsonNode> values = parseArrayValues(arg1);
      if (b0 != null && b0.startsWith("resource.data")) {
        java.util.Map<String, RuleParser.FieldConstraint> res = new java.util.HashMap<>();
        res.put(b0, RuleParser.FieldConstraint.forList(b0, RuleParser.FieldConstraint.Kind.IN, values));
        return new RuleParser.ParsedRule(java.util.List.of(), res, false, false);
      }
      if (b0 != null && (b0.startsWith("request.auth") || b0.startsWith("request.query"))) {
        java.util.List<RuleParser.ContextPrecondition> pre = new java.util.ArrayList<>();
        pre.add(new RuleParser.ContextPrecondition("ctx_in:" + b0 + "|" + serializeArrayValues(values)));
        return new RuleParser.ParsedRule(pre, java.util.Map.of(), false, false);
      }
      return new RuleParser.ParsedRule(java.util.List.of(), java.util.Map.of(), true, false);
    }

    // get_obaas becomes a "get_template:" precondition naming the document path it reads.
    if (lower.startsWith("get_obaas(")) {
      String callText = f.getText();
      java.util.List<String> args = parseFuncArgs(callText);
      if (args.isEmpty()) return empty();
      int ph = phIndexFromString(args.get(0));
      String bind = bindings.getOrDefault(ph, "");

      java.util.List<RuleParser.ContextPrecondition> pre = new java.util.ArrayList<>();
      boolean unsupported = false;

      if (bind == null || bind.isEmpty()) return new RuleParser.ParsedRule(java.util.List.of(), java.util.Map.of(), true, false);
      if ("resource".equals(bind) || bind.startsWith("resource")) {
        unsupported = true;
      } else if (bind.startsWith("docId:")) {
        pre.add(new RuleParser.ContextPrecondition("get_template:" + bindingToTemplate(bind)));
      } else if (bind.contains("_docId")) {
        String coll = bind.replace("._docId", "").replace("/_docId", "");
        if (coll.contains(".")) coll = coll.substring(coll.lastIndexOf('.') + 1);
        if (coll.contains("/")) coll = coll.substring(coll.lastIndexOf('/') + 1);
        if (coll != null && !coll.isEmpty()) {
          pre.add(new RuleParser.ContextPrecondition("get_template:{docId:" + coll + "}"));
        } else {
          unsupported = true;
        }
      } else if (bind.contains("request")) {
        String tmpl = bindingToTemplate(bind);
        if (tmpl.contains("{resource.")) {
          unsupported = true;
        } else {
          pre.add(new RuleParser.ContextPrecondition("get_template:" + tmpl));
        }
      } else {
        // A plain dotted path becomes a slash path without a leading slash: "users.alice" gives
        // "get_template:users/alice".
        String p = bind.replace('.', '/');
        while (p.startsWith("/")) p = p.substring(1);
        pre.add(new RuleParser.ContextPrecondition("get_template:" + p));
      }
      return new RuleParser.ParsedRule(pre, java.util.Map.of(), unsupported, false);
    }

    if (lower.startsWith("exists_obaas(")) {
      return handleExistsObaas(f);
    }

    return new RuleParser.ParsedRule(java.util.List.of(), java.util.Map.of(), true, false);
  }

  private RuleParser.ParsedRule handleExistsObaas(ObaasExprParser.FuncCallContext f) {
    String callText = f.getText();
    java.util.List<String> args = parseFuncArgs(callText);
    if (args.isEmpty()) return empty();
    int ph = phIndexFromString(args.get(0));
    String path = bindings.getOrDefault(ph, "");

    java.util.List<RuleParser.ContextPrecondition> pre = new java.util.ArrayList<>();
    boolean unsupported = false;

    // Only the exact binding "resource" becomes "exists_resource"; any deeper resource path is
    // unsupported.
    if ("resource".equals(path)) {
      pre.add(new RuleParser.ContextPrecondition("exists_resource"));
    } else if (path.startsWith("resource")) {
      unsupported = true;
    } else if (path.startsWith("docId:")) {
      pre.add(new RuleParser.ContextPrecondition("exists_template:" + bindingToTemplate(path)));
    } else if (path.contains("_docId")) {
      // "users._docId" becomes "exists_template:/users/{docId:users}". Note the leading slash and
      // collection segment, which the get_template form above does not add.
      String coll = path.replace("._docId", "").replace("/_docId", "");
      if (coll.contains(".")) coll = coll.substring(coll.lastIndexOf('.') + 1);
      if (coll.contains("/")) coll = coll.substring(coll.lastIndexOf('/') + 1);
      if (coll != null && !coll.isEmpty()) {
        pre.add(new RuleParser.ContextPrecondition("exists_template:/" + coll + "/{docId:" + coll + "}"));
      } else {
        unsupported = true;
      }
    } else if (path.contains("request")) {
      String tmpl = bindingToTemplate(path);
      if (tmpl.contains("{resource.")) {
        unsupported = true;
      } else {
        pre.add(new RuleParser.ContextPrecondition("exists_template:" + tmpl));
      }
    } else {
      // A plain path can be followed by a request value in the next placeholder number. The two
      // are joined, so "users" with "request.auth.uid" gives
      // "exists_template:/users/{request.auth.uid}".
      String next = bindings.get(ph + 1);
      if (next != null && next.startsWith("request")) {
        String combo = (path == null || path.isEmpty()) ? next : (path + "." + next);
        String tmpl = bindingToTemplate(combo);
        if (tmpl.contains("{resource.")) {
          unsupported = true;
        } else {
          pre.add(new RuleParser.ContextPrecondition("exists_template:" + tmpl));
        }
      } else {
        // Without such a follower the path is made slash-separated with no leading slash, e.g.
        // "users/alice".
        String p = path == null ? "" : path;
        p = p.replace('.', '/');
        while (p.startsWith("/")) p = p.substring(1);
        pre.add(new RuleParser.ContextPrecondition("exists_template:" + p));
      }
    }

    return new RuleParser.ParsedRule(pre, java.util.Map.of(), unsupported, false);
  }

  // -------------------------------------------------------------------------
  // Static utility helpers
  // -------------------------------------------------------------------------

  private static int phIndex(ObaasExprParser.PlaceholderContext ph) {
    // Strips at most one leading ':' and parses the rest, so ":12" gives 12. Any other text gives
    // -1, which never matches a binding in the callers.
    if (ph == null) return -1;
    String t = ph.getText();
    if (t == null) return -1;
    t = t.trim();
    if (t.startsWith(":")) t = t.substring(1);
    try {
      return Integer.parseInt(t);
    } catch (Exception e) {
      return -1;
    }
  }

  /**
   * Same parsing as phIndex, but for argument text produced by parseFuncArgs.
   */
  private static int phIndexFromString(String s) {
    if (s == null) return -1;
    String t = s.trim();
    if (t.startsWith(":")) t = t.substring(1);
    try {
      return Integer.parseInt(t);
    } catch (Exception e) {
      return -1;
    }
  }

  /**
   * Takes the text between the first '(' and the last ')' and splits it on commas outside single
   * quotes. Parentheses are not counted. "has_obaas(:1,'[''a'',''b'']','hasAny')" gives three
   * parts: ":1", the quoted array with its doubled quotes kept, and "'hasAny'".
   */
  private static java.util.List<String> parseFuncArgs(String callText) {
    int lp = callText.indexOf('(');
    int rp = callText.lastIndexOf(')');
    String inside = (lp >= 0 && rp > lp) ? callText.substring(lp + 1, rp) : "";
    java.util.List<String> out = new java.util.ArrayList<>();
    StringBuilder cur = new StringBuilder();
    boolean inSingle = false;
    for (int i = 0; i < inside.length(); i++) {
      char ch = inside.charAt(i);
      if (ch == '\'') {
        if (inSingle) {
          // Inside a quoted string, two quotes in a row are copied as-is and the string stays
          // open, so the commas in "''a'',''b''" do not split.
          if (i + 1 < inside.length() && inside.charAt(i + 1) == '\'') {
            cur.append("''");
            i++;
          } else {
            inSingle = false;
            cur.append(ch);
          }
        } else {
          inSingle = true;
          cur.append(ch);
        }
        continue;
      }
      if (ch == ',' && !inSingle) {
        out.add(cur.toString().trim());
        cur.setLength(0);
        continue;
      }
      cur.append(ch);
    }
    // The last argument is always added, so at least one entry is returned; "f()" yields a single
    // empty string.
    out.add(cur.toString().trim());
    return out;
  }

  /**
   * Placeholder numbers are 1-based, so idx 2 reads field().get(1). The index must be valid for
   * both type() and field(), and only a Scalar token with a non-empty value is returned.
   */
  private static String simpleScalar(RuleJson r, int idx) {
    int i = idx - 1;
    if (i < 0 || i >= r.type().size() || i >= r.field().size()) return null;
    RuleToken t = r.field().get(i);
    if (t instanceof RuleToken.Scalar s) {
      return (s.value() != null && !s.value().isEmpty()) ? s.value() : null;
    }
    return null;
  }

  private static String normalizeOp(String op) {
    // A missing operator defaults to equality.
    if (op == null) return "==";
    return switch (op) {
      case "=" -> "==";
      case "<>" -> "!=";
      default -> op;
    };
  }

  /**
   * Mirrors an order operator for swapping operands; it is not a negation, so "<" becomes ">" and
   * not ">=".
   */
  private static String invertOp(String op) {
    if (op == null) return op;
    return switch (op) {
      case ">" -> "<";
      case ">=" -> "<=";
      case "<" -> ">";
      case "<=" -> ">=";
      default -> op;
    };
  }

  /**
   * Raw token text, quotes and escapes included, used wherever a literal is embedded in a
   * precondition string.
   */
  private static String literalRaw(ObaasExprParser.LiteralContext lit) {
    String t = lit.getText();
    return t == null ? "" : t;
  }

  private static String normalizeArrayLiteral(String raw) {
    if (raw == null) return "";
    String t = raw.trim();
    boolean singleQuoted = t.length() >= 2 && t.startsWith("'") && t.endsWith("'");
    String body = singleQuoted ? t.substring(1, t.length() - 1).trim() : t;
    // Text that is not an array, with or without outer quotes, is returned exactly as received,
    // untrimmed.
    if (!(body.startsWith("[") && body.endsWith("]"))) return raw;

    // Re-serialises the elements as compact JSON and restores the outer quotes if present; a list
    // that parses to the texts a and b becomes '["a","b"]'.
    String canon = serializeArrayValues(parseArrayValues(t));
    return singleQuoted ? ("'" + canon + "'") : canon;
  }

  private static com.fasterxml.jackson.databind.JsonNode toJsonNode(
      ObaasExprParser.LiteralContext lit) {
    String t = lit.getText();
    if (t == null) return new com.fasterxml.jackson.databind.node.TextNode("");
    // Checked in order: booleans (case-insensitive), then quoted strings, then anything Jackson
    // can read (42 becomes a number node), and finally plain text.
    if (t.equalsIgnoreCase("true") || t.equalsIgnoreCase("false")) {
      return com.fasterxml.jackson.databind.node.BooleanNode.valueOf(Boolean.parseBoolean(t));
    }
    if (t.startsWith("'") && t.endsWith("'")) {
      return new com.fasterxml.jackson.databind.node.TextNode(
          RuleStringLiterals.unescapeParserString(t.substring(1, t.length() - 1)));
    }
    try {
      return new com.fasterxml.jackson.databind.ObjectMapper().readTree(t);
    } catch (Exception ex) {
      return new com.fasterxml.jackson.databind.node.TextNode(t);
    }
  }

  private static java.util.List<com.fasterxml.jackson.databind.JsonNode> parseArrayValues(String sqArrayText) {
    String jsonish = sqArrayText;
    if (jsonish != null && jsonish.length() >= 2 && jsonish.startsWith("'") && jsonish.endsWith("'")) {
      jsonish = jsonish.substring(1, jsonish.length() - 1);
    }
    // Three stages: the rule-style array reader first, then Jackson with doubled single quotes
    // replaced by double quotes, and last a plain comma split inside the brackets.
    java.util.List<com.fasterxml.jackson.databind.JsonNode> ruleArray = parseRuleArrayLiteral(jsonish);
    if (ruleArray != null) return ruleArray;
    try {
      var mapper = new com.fasterxml.jackson.databind.ObjectMapper();
      // A non-array result makes the ArrayNode cast fail, which lands in the comma-split fallback
      // below.
      var arr = (com.fasterxml.jackson.databind.node.ArrayNode) mapper.readTree(jsonish.replace("''", "\""));
      java.util.List<com.fasterxml.jackson.databind.JsonNode> out = new java.util.ArrayList<>();
      arr.forEach(out::add);
      return out;
    } catch (Exception e) {
      // best-effort scalar fallback: CSV inside brackets
      java.util.List<com.fasterxml.jackson.databind.JsonNode> out = new java.util.ArrayList<>();
      String inner = jsonish == null ? "" : jsonish.replace("[", "").replace("]", "");
      for (String part : inner.split(",")) {
        String v = part.trim();
        if (v.startsWith("'") && v.endsWith("'")) v = v.substring(1, v.length() - 1);
        out.add(new com.fasterxml.jackson.databind.node.TextNode(
            RuleStringLiterals.unescapeParserString(v)));
      }
      return out;
    }
  }

  private static java.util.List<com.fasterxml.jackson.databind.JsonNode> parseRuleArrayLiteral(String arrayText) {
    if (arrayText == null) return null;
    String text = RuleStringLiterals.unescapeParserString(arrayText.trim());
    // Returns null (not an empty list) for text without brackets, so parseArrayValues moves to its
    // next stage; "[]" gives an empty list.
    if (!(text.startsWith("[") && text.endsWith("]"))) return null;
    java.util.List<com.fasterxml.jackson.databind.JsonNode> out = new java.util.ArrayList<>();
    int i = 1;
    int end = text.length() - 1;
    while (true) {
      i = skipWhitespace(text, i);
      if (i >= end) return out;
      if (text.charAt(i) == '\'') {
        StringBuilder value = new StringBuilder();
        i++;
        boolean closed = false;
        while (i < end) {
          char ch = text.charAt(i);
          if (ch == '\'') {
            // Two quotes in a row inside a quoted element stand for one quote character.
            if (i + 1 < end && text.charAt(i + 1) == '\'') {
              value.append('\'');
              i += 2;
              continue;
            }
            i++;
            closed = true;
            break;
          }
          value.append(ch);
          i++;
        }
        // An unterminated quoted element or a missing comma between elements returns null so the
        // caller can try other parsers.
        if (!closed) return null;
        out.add(com.fasterxml.jackson.databind.node.TextNode.valueOf(value.toString()));
      } else {
        int start = i;
        while (i < end && text.charAt(i) != ',') {
          i++;
        }
        out.add(parseScalarArrayElement(text.substring(start, i).trim()));
      }
      i = skipWhitespace(text, i);
      // Reaching the closing bracket right after a comma ends the list, so "[1,]" gives a single
      // element.
      if (i >= end) return out;
      if (text.charAt(i) != ',') return null;
      i++;
    }
  }

  /**
   * Returns the index of the first non-whitespace character at or after offset, or the string
   * length.
   */
  private static int skipWhitespace(String text, int offset) {
    int i = offset;
    while (i < text.length() && Character.isWhitespace(text.charAt(i))) {
      i++;
    }
    return i;
  }

  /**
   * An empty element becomes empty text; numbers, booleans and null become typed nodes via
   * Jackson, and anything else becomes unescaped text.
   */
  private static com.fasterxml.jackson.databind.JsonNode parseScalarArrayElement(String token) {
    if (token == null || token.isEmpty()) {
      return com.fasterxml.jackson.databind.node.TextNode.valueOf("");
    }
    try {
      return new com.fasterxml.jackson.databind.ObjectMapper().readTree(token);
    } catch (Exception ignored) {
      return com.fasterxml.jackson.databind.node.TextNode.valueOf(
          RuleStringLiterals.unescapeParserString(token));
    }
  }

  /**
   * Produces compact JSON; a null list gives "[]", and so does a serialisation failure.
   */
  private static String serializeArrayValues(java.util.List<com.fasterxml.jackson.databind.JsonNode> values) {
    var mapper = new com.fasterxml.jackson.databind.ObjectMapper();
    var array = mapper.createArrayNode();
    if (values != null) values.forEach(array::add);
    try {
      return mapper.writeValueAsString(array);
    } catch (Exception e) {
      return "[]";
    }
  }

  private static String bindingToTemplate(String binding) {
    if (binding == null || binding.isEmpty()) return "";

    // For "docId:<coll>" with no dot the result is "{docId:<coll>}". With a tail, the tail is
    // converted by recursion and its first docId marker is renamed to the outer collection.
    // "docId:users.users._docId" converts the tail "_docId" and yields "/{docId:users}".
    if (binding.startsWith("docId:")) {
      String rest = binding.substring("docId:".length());
      int dot = rest.indexOf('.');
      if (dot == -1) return "{" + binding + "}";
      String coll = rest.substring(0, dot);
      String tail = rest.substring(dot + 1);
      if (tail.startsWith(coll + ".")) tail = tail.substring((coll + ".").length());
      if (tail.contains("_docId")) {
        String inner = bindingToTemplate(tail).replaceFirst("\\{docId:[^}]+\\}", "{docId:" + coll + "}");
        return inner;
      }
      String inner = bindingToTemplate(tail).replaceFirst("\\{docId:[^}]+\\}", "{docId:" + coll + "}");
      return inner;
    }

    // Chooses the collection for a "_docId" segment: the segment two before it, else the one just
    // before, else the first segment of the whole binding.
    String[] parts = binding.split("\\.");
    String collForDocId = null;
    for (int i = 0; i < parts.length; i++) {
      if ("_docId".equals(parts[i])) {
        if (i - 2 >= 0 && parts[i - 2] != null && !parts[i - 2].isEmpty()) collForDocId = parts[i - 2];
        else if (i - 1 >= 0 && parts[i - 1] != null && !parts[i - 1].isEmpty()) collForDocId = parts[i - 1];
        break;
      }
    }
    if ((collForDocId == null || collForDocId.isEmpty()) && parts.length > 0 && parts[0] != null && !parts[0].isEmpty()) {
      collForDocId = parts[0];
    }

    StringBuilder path = new StringBuilder();
    StringBuilder req = new StringBuilder();
    boolean inRequest = false;
    // Segments before "request" become slash path parts, with "_docId" turned into
    // "{docId:<coll>}". From "request" on, segments are joined with dots into one braced group,
    // and a "_docId" there stays literal.
    for (int i = 0; i < parts.length; i++) {
      String p = parts[i];
      if (p == null || p.isEmpty()) continue;
      if (!inRequest && "_docId".equals(p)) {
        if (path.length() > 0) path.append('/');
        if (collForDocId != null && !collForDocId.isEmpty()) {
          path.append("{docId:").append(collForDocId).append('}');
        } else {
          path.append("_docId");
        }
        continue;
      }
      if (!inRequest && p.equals("request")) {
        inRequest = true;
        req.append("request");
        continue;
      }
      if (inRequest) {
        if (req.length() > 0) req.append('.');
        req.append(p);
        continue;
      }
      if (path.length() > 0) path.append('/');
      path.append(p);
    }

    // The path gets a leading slash and the request group is appended last:
    // "users.request.auth.uid" gives "/users/{request.auth.uid}", "users.u1._docId" gives
    // "/users/u1/{docId:users}", and "request.auth.uid" alone gives "{request.auth.uid}".
    StringBuilder out = new StringBuilder();
    if (path.length() > 0 && path.charAt(0) != '/') out.append('/');
    out.append(path);
    if (inRequest) {
      if (out.length() > 0) out.append('/');
      out.append('{').append(req).append('}');
    }
    return out.toString();
  }
}
