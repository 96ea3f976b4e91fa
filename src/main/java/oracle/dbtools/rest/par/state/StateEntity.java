/*
 * One decoded PAR rule, mutable only in its handler id, which PAREntity.bindHandlerId fills after
 * a database lookup. It exposes its alias, method and joined path as a PARPatternTuple, while type
 * is kept but not carried into the tuple.
 */
package oracle.dbtools.rest.par.state;

/**
 * Pre-Authenticated Request entity from the database containing the alias, type, prefix, pattern and method
 *
 */
public class StateEntity {

    private String alias;
    private Number handlerId;
    private String method;
    private String pattern;
    private String prefix;
    private String type;

    public StateEntity() {
    }

    public StateEntity(String alias, String type, String prefix, String pattern, String method) {
        this(alias, type, prefix, pattern, method, null);
    }

    public StateEntity(String alias, String type, String prefix, String pattern, String method, Number handlerId) {
        this.alias   = alias;
        this.type    = type;
        this.prefix  = prefix;
        this.pattern = pattern;
        this.method  = method;
        this.handlerId = handlerId;
    }

    public String getAlias() {
        return alias;
    }

    public Number getHandlerId() {
        return handlerId;
    }

    public void setHandlerId(Number handlerId) {
        this.handlerId = handlerId;
    }

    public PARPatternTuple getPatternTuple() {
        // Builds a fresh tuple on each call, so a later setHandlerId shows only in tuples built
        // afterwards.
        PARPatternTuple tuple = new PARPatternTuple(alias, getFullPattern(), method, handlerId);
        return tuple;
    }

    public String getType() {
        return type;
    }

    /**
     * Adds a slash only when prefix lacks a trailing one: prefix orders/ or orders with pattern
     * :id both give orders/:id, and an empty prefix gives :id. prefix must not be null.
     */
    private String getFullPattern() {
        if ("".equals(prefix)) {
            return pattern;
        } else {
            String path = prefix.endsWith("/") ? prefix + pattern : prefix + "/" + pattern;
            return path;
        }
    }

}
