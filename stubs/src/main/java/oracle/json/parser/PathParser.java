/*
 * Stand-in for the document store library's path parser (see QueryException).
 */
package oracle.json.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a path such as a.b, "x.y".z or a[0].b into its steps. A double-quoted step may hold
 * dots and brackets (backslash escapes a quote); an array step is returned as "[n]" or "[*]".
 */
public class PathParser {

    private final String path;

    public PathParser(String path) {
        this.path = path;
    }

    /**
     * The steps of the path, without quotes; with allowArraySteps false an array step is an
     * error.
     */
    public String[] splitSteps(boolean allowArraySteps) throws QueryException {
        List<String> steps = new ArrayList<>();
        int i = 0;
        int n = path.length();
        boolean expectStep = true;
        while (i < n) {
            char c = path.charAt(i);
            if (c == '[') {
                int end = path.indexOf(']', i);
                if (end < 0 || steps.isEmpty() && expectStep) {
                    throw new QueryException("invalid path: " + path);
                }
                String index = path.substring(i + 1, end).trim();
                if (!index.equals("*") && !index.matches("\\d+")) {
                    throw new QueryException("invalid array step in path: " + path);
                }
                if (!allowArraySteps) {
                    throw new QueryException("array steps are not allowed in path: " + path);
                }
                steps.add("[" + index + "]");
                i = end + 1;
                expectStep = false;
            } else if (c == '.') {
                if (expectStep) {
                    throw new QueryException("empty step in path: " + path);
                }
                expectStep = true;
                i++;
            } else if (c == '"') {
                StringBuilder step = new StringBuilder();
                i++;
                while (i < n && path.charAt(i) != '"') {
                    if (path.charAt(i) == '\\' && i + 1 < n) {
                        i++;
                    }
                    step.append(path.charAt(i++));
                }
                if (i >= n) {
                    throw new QueryException("unterminated quote in path: " + path);
                }
                i++;
                steps.add(step.toString());
                expectStep = false;
            } else {
                int start = i;
                while (i < n && path.charAt(i) != '.' && path.charAt(i) != '[') {
                    i++;
                }
                steps.add(path.substring(start, i));
                expectStep = false;
            }
        }
        if (expectStep) {
            throw new QueryException("invalid path: " + path);
        }
        return steps.toArray(new String[0]);
    }
}
