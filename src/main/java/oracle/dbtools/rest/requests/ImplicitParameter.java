package oracle.dbtools.rest.requests;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameter;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameterImpl;

/**
 * The parameters that the server binds for a handler's statement without the handler declaring
 * them: the bounds of the page of rows asked for (inbound), the raw request body (inbound), and
 * the response status and forward location the statement may set (outbound).
 */
public enum ImplicitParameter {
    /** The number of the first row of the page, counted from 1 */
    ROW_OFFSET("row_offset", Long.class, ParameterAccess.IN),
    /** The number of the last row of the page (one row past the limit, to tell whether more rows follow) */
    ROW_COUNT("row_count", Long.class, ParameterAccess.IN),
    /** The number of rows before the page */
    FETCH_OFFSET("fetch_offset", Long.class, ParameterAccess.IN),
    /** The number of rows of the page (one past the limit) */
    FETCH_SIZE("fetch_size", Long.class, ParameterAccess.IN),
    /** The number of the page, counted from 0 */
    PAGE_OFFSET("page_offset", Long.class, ParameterAccess.IN),
    /** The number of rows of a page (one past the limit) */
    PAGE_SIZE("page_size", Long.class, ParameterAccess.IN),
    /** The request body, as bytes */
    BODY("body", byte[].class, ParameterAccess.IN),
    /** The request body, as text */
    BODY_TEXT("body_text", String.class, ParameterAccess.IN),
    /** The HTTP status of the response */
    STATUS_CODE("status_code", Integer.class, ParameterAccess.OUT),
    /** The location the request is forwarded to */
    FORWARD_LOCATION("forward_location", String.class, ParameterAccess.OUT);

    private final String name;
    private final Class<?> type;
    private final ParameterAccess access;

    /**
     * The type is the Java type the value is declared and bound as.
     */
    ImplicitParameter(final String name, final Class<?> type, final ParameterAccess access) {
        this.name = name;
        this.type = type;
        this.access = access;
    }

    /**
     * @return the bind name of the parameter
     */
    public String parameterName() {
        return name;
    }

    /**
     * @param stmt a statement
     * @return true when the statement binds this parameter
     */
    public boolean usedIn(final Statement stmt) {
        // Matching is by bind name only, so a declared handler parameter of the same name also
        // counts. RequestBodyParsing tells the two apart.
        return stmt.usesParameter(name);
    }

    /**
     * @return the parameter, to declare it on a statement or bind its value
     */
    public ResourceGeneratorParameter asParameter() {
        // Each call builds a new parameter.
        return ResourceGeneratorParameterImpl.builder().name(name).type(type).access(access).build();
    }

    /**
     * @param stmt a statement
     * @return the outbound implicit parameters that the statement binds
     */
    public static Iterable<ResourceGeneratorParameter> outbound(final Statement stmt) {
        // Results follow the enum's declaration order, so STATUS_CODE comes before
        // FORWARD_LOCATION when a statement binds both.
        final List<ResourceGeneratorParameter> outbound = new ArrayList<>();
        for (final ImplicitParameter parameter : values()) {
            // Anything not IN counts as outbound; among these constants that is STATUS_CODE and
            // FORWARD_LOCATION.
            if (parameter.access != ParameterAccess.IN && parameter.usedIn(stmt)) {
                outbound.add(parameter.asParameter());
            }
        }
        return outbound;
    }
}
