/*
 * Immutable record of one PAR access rule that the authenticator matches against and turns into a
 * principal; pattern holds the prefix-joined full pattern built by StateEntity.
 */
package oracle.dbtools.rest.par.state;

/**
 * Tuple containing alias, pattern, method and handler id values
 *
 */
public class PARPatternTuple {

    private final String alias;
    private final Number handlerId;
    private final String pattern;
    private final String method;

    /**
     * handlerId stays null with this constructor.
     */
    public PARPatternTuple(String alias, String pattern, String method) {
        this(alias, pattern, method, null);
    }

    public PARPatternTuple(String alias, String pattern, String method, Number handlerId) {
        this.alias = alias;
        this.pattern = pattern;
        this.method = method;
        this.handlerId = handlerId;
    }

    public String getAlias() {
        return alias;
    }

    public String getPattern() {
        return pattern;
    }

    public String getMethod() {
        return method;
    }

    public Number getHandlerId() {
        return handlerId;
    }

}
