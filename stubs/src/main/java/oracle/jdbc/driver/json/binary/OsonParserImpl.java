/*
 * Stand-in for the database driver's parser of binary JSON (see JsonTree): the events of a
 * value read from its binary form.
 */
package oracle.jdbc.driver.json.binary;

import java.nio.ByteBuffer;

import oracle.jdbc.driver.json.tree.JsonTree;
import oracle.jdbc.driver.json.tree.TreeParser;

/**
 * Parser of a binary JSON image; toEntry and reset let a caller read one entry first and then
 * the whole value.
 */
public class OsonParserImpl extends TreeParser {

    public OsonParserImpl(ByteBuffer image) {
        // Accepts only images written by JsonTree.encode, not the driver's binary JSON.
        super(JsonTree.decode(image));
    }
}
