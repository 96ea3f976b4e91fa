package oracle.dbtools.apex.hooks.samples;

import java.io.BufferedReader;
import java.io.IOException;
import java.sql.SQLException;

import oracle.dbtools.apex.ModApexContext;
import oracle.dbtools.apex.OWAResults;
import oracle.dbtools.apex.hooks.IPostProcessor;
import oracle.dbtools.apex.hooks.IProcessor;

/**
 * Simple example hook.
 * This code does a global replacement based on a regular expression. 
 */
public class PostProcessSample implements IPostProcessor {

  public IProcessor.STATUS postProcess(ModApexContext ctx, OWAResults results) {
    if (results.isClob()) {
      // readLine strips line terminators, so a newline is added back after each line.
      try(BufferedReader reader = new BufferedReader(results.getCharacterStream())) {
        String line = null;
        StringBuilder sb = new StringBuilder();
        while ((line = reader.readLine()) != null) {
          sb.append(line.replaceAll("regex", "regular expression")).append('\n');
        }
        // On an IOException or SQLException the body is left as it was, yet MODIFIED is still
        // returned.
        results.setBody(sb.toString());
      } catch (IOException | SQLException e) {
        //ignore for now - logging would be a good idea
      }
    } else {
      // String.replaceAll returns a new string, so the result is stored as the body.
      results.setBody(results.getContent().replaceAll("#REPLACE_ME#", "sdfsdfg"));
    }
    return IProcessor.STATUS.MODIFIED;
  }
}
