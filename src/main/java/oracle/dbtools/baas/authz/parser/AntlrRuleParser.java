package oracle.dbtools.baas.authz.parser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.baas.authz.model.RuleJson;
import oracle.dbtools.baas.authz.util.RuleStringLiterals;
import oracle.dbtools.plugin.api.logging.Log;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;

/**
 * Parses one DNF branch of a rule with the ObaasExpr grammar. A branch the grammar does not
 * accept (NOT, arithmetic, other functions) is reported as unsupported.
 */
public final class AntlrRuleParser {
  private AntlrRuleParser() {}

  /**
   * Null conditions are parsed as empty text. Any lexer or parser error, even one the parser
   * recovers from, makes the whole branch unsupported with no preconditions or constraints.
   */
  public static RuleParser.ParsedRule parse(RuleJson rule, Log log) {
    String cond = RuleStringLiterals.normalizeForParser(rule.conditions() == null ? "" : rule.conditions());
    SyntaxErrors errors = new SyntaxErrors();
    ObaasExprLexer lexer = new ObaasExprLexer(CharStreams.fromString(cond));
    // Removing the default listeners keeps errors off the console and sends them to the collector.
    lexer.removeErrorListeners();
    lexer.addErrorListener(errors);
    ObaasExprParser parser = new ObaasExprParser(new CommonTokenStream(lexer));
    parser.removeErrorListeners();
    parser.addErrorListener(errors);
    // The parse runs to the end with error recovery; the collected flag is checked afterwards.
    ObaasExprParser.ExprContext tree = parser.expr();
    if (errors.seen) {
      log.fine("AntlrRuleParser: branch not in the supported grammar");
      return new RuleParser.ParsedRule(List.of(), Map.of(), true, false);
    }
    return new ObaasParseTreeVisitor(bindings(rule), rule, cond).visit(tree);
  }

  /**
   * Placeholder :N is bound to the type and field at index N-1: "request" + "auth.uid" gives
   * "request.auth.uid", "resource.data" + "owner" gives "resource.data.owner", a collection with
   * field "_docId" gives "docId:collection", an empty type gives the field alone. A pair of paths
   * (from exists/get) gives the dotted segments, request values and "_docId" marks in place, for
   * example "users.request.auth.uid".
   */
  static Map<Integer, String> bindings(RuleJson rule) {
    Map<Integer, String> bindings = new HashMap<>();
    List<RuleToken> types = rule.type() == null ? List.of() : rule.type();
    List<RuleToken> fields = rule.field() == null ? List.of() : rule.field();
    // Only indexes present in both lists are bound. A scalar paired with a path, or two paths of
    // different lengths, leaves that placeholder unbound.
    for (int i = 0; i < Math.min(types.size(), fields.size()); i++) {
      RuleToken t = types.get(i);
      RuleToken f = fields.get(i);
      if (t instanceof RuleToken.Scalar ts && f instanceof RuleToken.Scalar fs) {
        // Placeholders are numbered from 1.
        bindings.put(i + 1, binding(ts.value(), fs.value(), true));
      } else if (t instanceof RuleToken.Path tp && f instanceof RuleToken.Path fp
          && tp.segments().size() == fp.segments().size()) {
        List<String> parts = new ArrayList<>();
        for (int j = 0; j < tp.segments().size(); j++) {
          parts.add(binding(tp.segments().get(j), fp.segments().get(j), false));
        }
        bindings.put(i + 1, String.join(".", parts));
      }
    }
    return bindings;
  }

  private static String binding(String type, String field, boolean docIdPrefix) {
    String t = type == null ? "" : type;
    String f = field == null ? "" : field;
    if (t.isEmpty()) {
      return f;
    }
    if ("_docId".equals(f)) {
      // Inside a path "_docId" stays a bare marker that the visitor later turns into a docId slot.
      return docIdPrefix ? "docId:" + t : f;
    }
    return f.isEmpty() ? t : t + "." + f;
  }

  private static final class SyntaxErrors extends BaseErrorListener {
    private boolean seen;

    @Override
    public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line, int charPositionInLine,
        String msg, RecognitionException e) {
      seen = true;
    }
  }
}
