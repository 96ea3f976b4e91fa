/*
 * Checks SchedulingUtil through hand-built request and response proxies. The request's
 * getParameter reads a map and its input stream reads a JSON body. The response records any status
 * set on it in the response map, and its writer fills body. Each test builds a request, calls the
 * static method under test and asserts on the returned DDL, the recorded status or the parsed
 * names. The response map is a field shared by the calls within one test, so the whitelist test
 * clears it before each body.
 */
package oracle.dbtools.scheduling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

/**
 * The DDL of scheduler jobs and programs built from the JSON body of the scheduling pages, and the
 * whitelist the body passes first.
 */
class SchedulingUtilTest {
    private static final Logger LOG = Logger.getLogger(SchedulingUtilTest.class.getName());

    /**
     * Holds the status recorded by the response proxy under the key status. JUnit makes a fresh
     * instance per test method, so each test starts with an empty map.
     */
    private final Map<String, Object> response = new HashMap<>();
    private final StringWriter body = new StringWriter();

    @Test
    void newJobDDL() {
        // The body quotes the action's inner quote by doubling it. The expected DDL doubles every
        // quote again as it embeds the action in a literal, so it''s becomes it''''s.
        final String ddl = SchedulingUtil.getNewObjectDDL(null, request(Map.of(),
                "{\"job_owner\":\"HR\",\"job_name\":\"NIGHTLY\",\"job_type\":\"plsql_block\","
                        + "\"job_action\":\"begin log('it''s'); end;\",\"repeat_interval\":\"FREQ=DAILY\","
                        + "\"enabled\":\"true\",\"max_runs\":\"5\",\"logging_level\":\"DBMS_SCHEDULER.LOGGING_FULL\","
                        + "\"raise_events\":\"job_started,job_failed\"}"), response(), "scheduler_job", LOG);
        // In the expected text, enabled true still creates the job with enabled => FALSE. Each
        // further field becomes its own SET_ATTRIBUTE call, and the comma-separated raise_events
        // become a sum of upper-cased DBMS_SCHEDULER constants. ENABLE comes last, after every
        // attribute is set.
        assertEquals("BEGIN\n"
                + "    DBMS_SCHEDULER.CREATE_JOB (\n"
                + "            job_name => 'HR.NIGHTLY',\n"
                + "            job_type => 'PLSQL_BLOCK',\n"
                + "            job_action => 'begin log(''it''''s''); end;',\n"
                + "            repeat_interval => 'FREQ=DAILY',\n"
                + "            enabled => FALSE);\n"
                + "    DBMS_SCHEDULER.SET_ATTRIBUTE(name => 'HR.NIGHTLY', attribute => 'max_runs', value => 5);\n"
                + "    DBMS_SCHEDULER.SET_ATTRIBUTE(name => 'HR.NIGHTLY', attribute => 'logging_level', value => DBMS_SCHEDULER.LOGGING_FULL);\n"
                + "    DBMS_SCHEDULER.SET_ATTRIBUTE(name => 'HR.NIGHTLY', attribute => 'raise_events', value => DBMS_SCHEDULER.JOB_STARTED + DBMS_SCHEDULER.JOB_FAILED);\n"
                + "    DBMS_SCHEDULER.ENABLE(name => 'HR.NIGHTLY');\n"
                + "END;", ddl);
    }

    @Test
    void fieldsOutsideTheWhitelistAreRefused() {
        // Each body carries one key or value the whitelist must refuse: an unknown key, a name
        // with a statement appended, a job_type value, a quoted date, and an unexpected key inside
        // an argument.
        for (final String json : new String[] { "{\"job_name\":\"J\",\"job_body\":\"x\"}",
                "{\"job_name\":\"J; drop table t\"}", "{\"job_type\":\"SHELL\"}", "{\"start_date\":\"'2020'\"}",
                "{\"arguments\":[{\"argument_name\":\"a\",\"owner\":\"x\"}]}" }) {
            // Cleared so a status left by an earlier body cannot satisfy the check for this one.
            response.clear();
            // A refused body yields an empty string instead of DDL. The json is passed as the
            // assertion message, so a failure shows which body slipped through.
            assertEquals("", SchedulingUtil.getNewObjectDDL(null, request(Map.of(), json), response(), "scheduler_job", LOG), json);
            assertEquals(HttpServletResponse.SC_BAD_REQUEST, response.get("status"), json);
        }
    }

    @Test
    void quotedIdentifiers() {
        // In these cases, a schema in double quotes keeps its case and loses the quotes, also when
        // the quotes come escaped with backslashes. An unquoted schema is upper-cased, and a lone
        // quote is returned as it is.
        assertEquals("hr", SchedulingUtil.getSchema(request(Map.of("schema", "\"hr\""), "")));
        assertEquals("hr", SchedulingUtil.getSchema(request(Map.of("schema", "\\\"hr\\\""), "")));
        assertEquals("HR", SchedulingUtil.getSchema(request(Map.of("schema", "hr"), "")));
        assertEquals("\"", SchedulingUtil.getSchema(request(Map.of("schema", "\""), "")));
        // A name of a backslash and a quote is likewise returned unchanged.
        assertEquals("\\\"", SchedulingUtil.getName(request(Map.of("name", "\\\""), "")));
        // An unsupported type still fills name from the request, here the lone quote, next to the
        // error text.
        final SchedulingUtil.TypeDescriptor td = SchedulingUtil.getTypeDescriptorL(null,
                request(Map.of("type", "table", "schema", "\"", "name", "\""), ""), response(), LOG);
        assertEquals("object type table is not supported", td.err);
        assertEquals("\"", td.name);
    }

    /**
     * The request is a JDK dynamic proxy. getParameter looks up the map, getInputStream returns
     * the stream over the UTF-8 bytes of json, and any other method returns null.
     */
    private HttpServletRequest request(final Map<String, String> parameters, final String json) {
        final InputStream in = new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8));
        final ServletInputStream stream = new ServletInputStream() {
            @Override
            public int read() throws IOException {
                return in.read();
            }

            @Override
            public boolean isFinished() {
                // Always reports not finished; reads end when the underlying stream returns -1.
                return false;
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setReadListener(final ReadListener listener) {
            }
        };
        return (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpServletRequest.class },
                (proxy, method, args) -> "getParameter".equals(method.getName()) ? parameters.get(args[0])
                        : "getInputStream".equals(method.getName()) ? stream : null);
    }

    /**
     * Each call makes a new PrintWriter over the same body. The proxy stores setStatus's first
     * argument in response, answers getWriter with that writer, and returns null for anything
     * else.
     */
    private HttpServletResponse response() {
        final PrintWriter writer = new PrintWriter(body);
        return (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpServletResponse.class },
                (proxy, method, args) -> {
                    if ("setStatus".equals(method.getName())) {
                        response.put("status", args[0]);
                    }
                    return "getWriter".equals(method.getName()) ? writer : null;
                });
    }
}
