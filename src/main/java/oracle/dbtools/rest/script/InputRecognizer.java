package oracle.dbtools.rest.script;

import java.io.IOException;

import oracle.dbtools.rest.script.model.Script;

/**
 * Reads the body of a REST enabled SQL request as a {@link Script}.
 */
public interface InputRecognizer {
    /**
     * @return the script the body holds
     * @throws IOException when the body cannot be read or is not a script
     */
    Script getScript() throws IOException;
}
