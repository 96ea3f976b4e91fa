package oracle.dbtools.restsql.input;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import oracle.dbtools.rest.script.InputRecognizer;
import oracle.dbtools.rest.script.SQLDependencies;
import oracle.dbtools.rest.script.model.ResponseFormat;
import oracle.dbtools.rest.script.model.SQLProcess;
import oracle.dbtools.rest.script.model.SQLRequest;
import oracle.dbtools.rest.script.model.Script;

/**
 * Reads a body of SQL text ({@code application/sql}): the whole text is one script, run statement
 * by statement, with no binds and no page asked for.
 */
public class TextRecognizer implements InputRecognizer {
    private final BufferedReader body;

    public TextRecognizer(final BufferedReader body, final SQLDependencies sqlDeps) {
        this.body = body;
    }

    @Override
    public Script getScript() throws IOException {
        // Line ends become "\n" and a final line end is dropped, so "a;\r\nb;\r\n" gives "a;\nb;".
        // An empty body gives one request with empty text.
        final String text = body.lines().collect(Collectors.joining("\n"));
        // The whole text goes in as a single SQL entry.
        final SQLRequest request = SQLRequest.builder().addSQL(text).build();
        return new Script(List.of(new SQLProcess(List.of(request))), ResponseFormat.DEFAULT);
    }
}
