package oracle.ml.agg;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

import oracle.ml.MongoCmd;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonValue;

/*
PipelineStage representing the "$search" stage. 
*/

// Represents the ("$search") operator in the Pipeline.
public class MongoStageSearch extends PipelineStage {
    private static final String ORA_KEYWORD_ANALYZER = "keyword";     // to search for exact term without converting it to lowercase.
    // Represents the "$search: { $text: { ... } }" operator in the Pipeline.
    // $search stage always expects a Search operator as a parameter, this represents that operator.
    public class SearchTextOp {
        private String[]    queryTerms;        // searched terms
        private String[]    exactQueryTerms;   // trimmed terms as given in the query
        // If set then this search is to happen within these paths.
        private String[]    paths;
        String[]            reqdOptions = new String[]{"query", "path"};
        // If not set, $text defaults to "any".
        String              matchCriteria = "any";
        boolean             fuzzy = false;
        // Set when path: { oraAnalyzer: "keyword" } is given.
        boolean             keywordAnalyzer = false;
        boolean             queryArray = false;

        /**
         * Fields are parsed in document order, so cross-field rules (keyword analyzer with fuzzy,
         * array query without keyword analyzer) are checked only after the loop, once every key
         * has been seen.
         */
        public SearchTextOp(BsonDocument doc) throws MongoSodaException {
            assertRequiredFieldsForOp(doc, "$text", reqdOptions);
            for (String key : doc.keySet()) {
                switch (key) {
                    case "query":
                        BsonValue queryValue = doc.get("query");
                        // An array query is validated here but only accepted later if the keyword
                        // analyzer is also given; its terms are never split or escaped.
                        if (queryValue.isArray()) {
                            BsonArray queryValues = queryValue.asArray();
                            if (queryValues.isEmpty()) {
                                throw MongoCmd.buildException(MongoMessage.RR_INVALID_REST_ARG, "query");
                            }
                            // Every element must be a non-blank string.
                            exactQueryTerms = new String[queryValues.size()];
                            for (int i = 0; i < queryValues.size(); i++) {
                                BsonValue queryTerm = queryValues.get(i);
                                if (!queryTerm.isString()) {
                                    throw MongoCmd.buildException(MongoMessage.RR_INVALID_REST_ARG, "query");
                                }
                                String term = queryTerm.asString().getValue().trim();
                                if (term.isEmpty()) {
                                    throw MongoCmd.buildException(MongoMessage.RR_INVALID_REST_ARG, "query");
                                }
                                exactQueryTerms[i] = term;
                            }
                            queryArray = true;
                        } else { // Scalar string
                            // A scalar query is split on runs of whitespace after trimming, e.g. "
                            // a  b " becomes ["a", "b"], while exactQueryTerms keeps the single
                            // trimmed string "a  b".
                            String query = getString(doc, "query").trim();
                            exactQueryTerms = new String[]{query};
                            // The check follows the assignment, so exactQueryTerms is set even
                            // when an exception is thrown for a blank query.
                            if (query.isEmpty()) {
                                throw MongoCmd.buildException(MongoMessage.RR_INVALID_REST_ARG, "query");
                            }
                            queryTerms = query.split("\\s+");
                            // Escapes queryTerms in place; exactQueryTerms is a separate array and
                            // keeps the unescaped text.
                            processQueryTerms(queryTerms);
                        }
                        break;
                    case "path":
                        BsonValue pathValue = doc.get("path");
                        if (pathValue.isDocument()) {
                            BsonDocument pathDoc = pathValue.asDocument();
                            // Make sure we don't allow other fields to be specified.
                            for (String pathKey : pathDoc.keySet()) {
                                if (!"value".equals(pathKey) && !"oraAnalyzer".equals(pathKey)) {
                                    throw MongoCmd.buildException(MongoMessage.PSH_OP_FIELD_NOT_SUPPORT, pathKey, "$text");
                                }
                            }
                            // A document path must contain "value"; only the "value" and
                            // "oraAnalyzer" keys pass the check above.
                            paths = parseSearchPath(getString(pathDoc, "value"));
                            // Only the keyword analyzer is accepted.
                            if (pathDoc.containsKey("oraAnalyzer")) {
                              String oraAnalyzer = getString(pathDoc, "oraAnalyzer");
                              // The comparison is case-sensitive, so "Keyword" is rejected.
                              if (false == ORA_KEYWORD_ANALYZER.equals(oraAnalyzer)) {
                                throw MongoCmd.buildException(MongoMessage.RR_INVALID_REST_ARG, "oraAnalyzer");
                              }
                              keywordAnalyzer = true;
                            }
                        } else if (pathValue.isArray()) {
                            // Arrays of paths are rejected; only a dotted string or a path
                            // document is accepted.
                            throw MongoCmd.buildException(MongoMessage.RR_INVALID_REST_ARG, "path");
                        } else {
                            paths = parseSearchPath(getString(doc, "path"));
                        }
                        break;
                    case "matchCriteria":
                        matchCriteria = getString(doc, "matchCriteria");
                        if (!matchCriteria.equals("any") && !matchCriteria.equals("all")) {
                            throw MongoCmd.buildException(MongoMessage.RR_INVALID_REST_ARG, "matchCriteria");
                        }
                        break;
                    case "fuzzy":
                        BsonDocument fuzzyOptions = getDocumentIfExists(doc, "fuzzy");
                        // Any non-empty options object is rejected, so fuzzy can only be switched
                        // on, never tuned.
                        if (!fuzzyOptions.isEmpty()) { // only an empty options object is accepted
                            throw MongoCmd.buildException(MongoMessage.RR_NONEMPTY_FIELD, "fuzzy");
                        }
                        fuzzy = true;
                        break;
                    default: // No other fields are allowed.
                        throw MongoCmd.buildException(MongoMessage.PSH_OP_FIELD_NOT_SUPPORT, key, "$text");
                }
            }
            // fuzzy not supported with keyword analyzer
            if (keywordAnalyzer && fuzzy) {
              throw MongoCmd.buildException(MongoMessage.RR_INVALID_REST_ARG, "fuzzy");
            }
            // An array query must be used with the keyword analyzer.
            if (queryArray && (false == keywordAnalyzer)) {
              // Any array query is rejected on the next line; this call runs first, so getString
              // reports any error it raises for a non-string query before the generic
              // invalid-query error.
              getString(doc, "query");
              throw MongoCmd.buildException(MongoMessage.RR_INVALID_REST_ARG, "query");
            }
            // Array query terms are searched as given.
            if (queryArray) {
              // Replaces the unsplit, unescaped terms, so with an array query both getters return
              // the same array.
              queryTerms = exactQueryTerms;
            }
        }

        public String[] getPaths() { return paths; }

        public String[] getQueryTerms() { return queryTerms; }

        public String getMatchCriteria() { return matchCriteria;}
        
        public String[] getExactQueryTerms() { return exactQueryTerms; }
        
        public boolean hasKeywordAnalyzer() { return keywordAnalyzer; }
        
        public boolean isFuzzy() { return fuzzy; }
    }
    
    // Represents the "$search: { $autocomplete : { ... } }" operator in the Pipeline.
    // $search stage always expects a Search operator as a parameter, this represents the Autocomplete Search.
    public class SearchAutocompleteOp {
        /**
         * Autocomplete keeps the query untrimmed and unescaped, so only an exactly empty string is
         * rejected and "  " is accepted.
         */
        private String            query;
        private String[]          paths;
        String[]                  reqdOptions = new String[]{"query", "path"};

        public SearchAutocompleteOp(BsonDocument doc) throws MongoSodaException {
            assertRequiredFieldsForOp(doc, "$autocomplete", reqdOptions);

            for (String key : doc.keySet()) {
                switch (key) {
                  case "query":
                    query = getString(doc, "query");
                    if (query.isEmpty()) {
                      throw MongoCmd.buildException(MongoMessage.RR_INVALID_REST_ARG, "query");
                    }
                    break;
                  case "path":
                    paths = parseSearchPath(getString(doc, "path"));
                    break;
                  default:
                    throw MongoCmd.buildException(MongoMessage.PSH_OP_FIELD_NOT_SUPPORT, key, "$autocomplete");
                }
            }
        }

        public String[] getPaths() { return paths; }

        public String getQuery() { return query; }
    }

    private SearchTextOp                  searchTextOp = null;
    private SearchAutocompleteOp          searchAutocompleteOp = null;
    private String                        indexName = null;
    /**
     * Characters prefixed with a backslash by processQueryTerms so they are searched literally.
     */
    private static final HashSet<Character> oracleTextSpChars = new HashSet<>(Arrays.asList(
        ',', '&', '=', '?', '{', '}', '\\', '(', ')', '[', ']', '-', ';', '~', '|',
        '$', '!', '>', '*', '%', '_'));
    /**
     * Operator words wrapped in braces by processQueryTerms; the match ignores case, so both
     * "NEAR" and "near" are wrapped.
     */
    private static final HashSet<String> oracleTextSpWords = new HashSet<>(Arrays.asList(
        "ABOUT", "ACCUM", "AND", "BT", "BTG", "BTI", "BTP", "EQUIV", "FUZZY", "HASPATH", "INPATH",
        "MDATA", "MINUS", "NEAR", "NEAR2", "NOT", "NT", "NTG", "NTI", "NTP", "OR", "PATTERN", "PT", "RT", "SQE",
        "SYN", "TR", "TRSYN", "TTS"));

    // Escapes Oracle Text special words and special characters in place.
    private void processQueryTerms(String[] queryTerms) {
        // A whole-word match is braced and not character-escaped, e.g. "AND" becomes "{AND}" while
        // "a-b" becomes "a\-b".
        for (int i=0; i < queryTerms.length; i++) {
            if (oracleTextSpWords.contains(queryTerms[i].toUpperCase(Locale.ROOT))) {
                queryTerms[i] = "{".concat(queryTerms[i]).concat("}"); 
            } else {
                StringBuilder escaped = new StringBuilder();
                for (char c : queryTerms[i].toCharArray()) {
                    if (oracleTextSpChars.contains(c)) {
                        escaped.append("\\");
                    }
                    escaped.append(c);
                }
                queryTerms[i] = escaped.toString();
            }
        }
    }

    // Splits the given path into string tokens split wherever there is a '.'.
    // If the path is invalid, throws an exception.
    private String[] parseSearchPath(String path) throws MongoSodaException {
        // path must not contain the Nul byte.
        if (path.indexOf('\0') != -1) {
            throw MongoCmd.buildException(MongoMessage.RR_INVALID_REST_ARG, "path");
        }

        // With limit -1, "a.b" gives ["a","b"] and "a..b" gives ["a","","b"], which the step check
        // below rejects.
        String[] parsedPath = path.split("\\.", -1); // keep trailing empty strings, so that "a." is rejected
        // An empty string splits to [""], not to an empty array, so the step check below is what
        // rejects an empty path.
        if (parsedPath.length == 0) { // $search with empty path not allowed
            throw MongoCmd.buildException(MongoMessage.RR_INVALID_REST_ARG, "path");
        }
        // Reject empty steps, e.g. leading, trailing or doubled dots.
        for (String step: parsedPath) {
            if (step.isEmpty()) {
                throw MongoCmd.buildException(MongoMessage.RR_INVALID_REST_ARG, "path");
            }
        }
        
        return parsedPath;
    }

    @Override
    void init(BsonValue stageVal) throws MongoSodaException {
        var stageName = getStageType().getName();

        if (stageVal == null || !stageVal.isDocument()) {
          throw MongoCmd.buildException(MongoMessage.RR_BAD_TYPE4, stageName);
        }

        BsonDocument doc = stageVal.asDocument();
        // Keys are the operator names without '$', e.g. "text" and "autocomplete".
        for (String key : doc.keySet()) {
            switch (key) {
                case "text":
                    assertSingleSearchOperator("text"); // Only one search operator per stage.
                    searchTextOp = new SearchTextOp(getDocumentIfExists(doc, "text"));
                    break;
                // A second operator key, e.g. text and autocomplete together, fails in
                // assertSingleSearchOperator before the second operator is parsed.
                case "autocomplete": assertSingleSearchOperator("autocomplete"); searchAutocompleteOp = new SearchAutocompleteOp(getDocumentIfExists(doc, "autocomplete"));
                    break;
                case "hint": hint = doc.get("hint"); break;
                case "index": indexName = getString(doc, "index"); break;
                default: throw MongoCmd.buildException(MongoMessage.PSH_STAGE_FIELD_NOT_SUPPORT, key, stageName);     
            }
        }
        // An index name is not supported together with $text.
        if (searchTextOp != null && indexName !=null)
          throw MongoCmd.buildException(MongoMessage.PSH_STAGE_FIELD_NOT_SUPPORT, "index", stageName);
        if (searchTextOp == null && searchAutocompleteOp == null) { // Search : {} error case
           throw MongoCmd.buildException(MongoMessage.RR_INVALID_REST_ARG, stageName); // empty search op
        }
    }

    // Throws an exception if a search operator ($text/$autocomplete) was already set.
    private void assertSingleSearchOperator(String opName) throws MongoSodaException {
        if (searchTextOp != null || searchAutocompleteOp != null) { 
            throw MongoCmd.buildException(MongoMessage.RR_INVALID_REST_ARG, opName);
        }
    }

    // Throws an exception if any of the passed required fields is missing.
    public void assertRequiredFieldsForOp(BsonDocument doc, String opName, String[] reqdFields) throws MongoSodaException {
        // Only checks presence; value types are checked by each operator's parsing.
        for (String key : reqdFields) {
          if (!doc.containsKey(key)) {
              throw MongoCmd.buildException(MongoMessage.PSH_OP_FIELD_MISSING, key, opName); 
          }
        }
    }

    @Override
    public StageType getStageType() { return StageType.SEARCH; }
    
    public SearchTextOp getSearchTextOp() { return searchTextOp; }

    public SearchAutocompleteOp getSearchAutocompleteOp() { return searchAutocompleteOp; }
    
    // Returns null if the stage has no index field, otherwise the given index name.
    public String getIndexName() { return indexName; }
}
