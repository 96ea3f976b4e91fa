package oracle.dbtools.rest.owa;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.config.db.EnvironmentDescriptor;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorConnections;

/**
 * The PL/SQL web agent: passes a request to the database's web toolkit as its CGI environment
 * ({@code owa.init_cgi_env}), and after the procedure that serves the request has run, writes the
 * page it produced ({@code owa.get_page}) as the response: the page's leading header lines
 * ({@code Status}, {@code Content-type}, {@code Location} and others) then its body, or the bytes of
 * the file the procedure sent ({@code wpg_docload.download_file}) in place of the body.
 */
@Provides
public class OracleWebAgent {
    /**
     * l_count starts at the largest int so get_page returns every buffered line. The loop then
     * uses the count get_page leaves in it. Out parameters: 1 is the page CLOB, 2 is the download
     * BLOB, which stays null unless a file was sent.
     */
    private static final String GET_PAGE = "declare l_lines htp.htbuf_arr; l_count integer := 2147483647; l_page clob; "
            + "l_download blob; begin owa.get_page(l_lines, l_count); dbms_lob.createtemporary(l_page, true); "
            + "for i in 1 .. l_count loop dbms_lob.writeappend(l_page, length(l_lines(i)), l_lines(i)); end loop; "
            + "if wpg_docload.is_file_download then wpg_docload.get_download_blob(l_download); end if; "
            + "? := l_page; ? := l_download; end;";

    private final Log log;
    private final ResourceGeneratorConnections connections;
    private final IOStreams streams;
    private final boolean trace;

    /**
     * @param log the log
     * @param connections the connection the web toolkit runs on
     * @param jdbc the statements service
     * @param streams copies the page to the response
     * @param trace whether the PL/SQL the agent runs is logged
     * @param environment what is installed in the database
     */
    @Inject
    public OracleWebAgent(final Log log, final ResourceGeneratorConnections connections, final JDBCStatements jdbc,
            final IOStreams streams, @Named("owa.trace.sql") final boolean trace, final EnvironmentDescriptor environment) {
        this.log = log;
        this.connections = connections;
        this.streams = streams;
        this.trace = trace;
    }

    /**
     * Set up the web toolkit of the connection for a request
     * @param request the request
     * @throws SQLException if the web toolkit cannot be set up
     */
    public void init(final HttpServletRequest request) throws SQLException {
        final Map<String, String> cgi = cgiEnvironment(request);
        final StringBuilder block = new StringBuilder("declare l_names owa.vc_arr; l_values owa.vc_arr; begin ");
        // PL/SQL collections here start at 1. Each variable gets two markers, name then value, in
        // the same order as the binding loop below.
        for (int i = 1; i <= cgi.size(); i++) {
            block.append("l_names(").append(i).append(") := ?; l_values(").append(i).append(") := ?; ");
        }
        block.append("owa.init_cgi_env(").append(cgi.size()).append(", l_names, l_values); htp.init; end;");
        trace(block);
        try (CallableStatement call = connection().prepareCall(block.toString())) {
            // Positions follow the LinkedHashMap's insertion order, the order in which the markers
            // were numbered.
            int position = 1;
            for (final Map.Entry<String, String> variable : cgi.entrySet()) {
                call.setString(position++, variable.getKey());
                call.setString(position++, variable.getValue());
            }
            call.execute();
        }
    }

    /**
     * Write the page the web toolkit of the connection produced as the response
     * @param response the response
     * @throws SQLException if the page cannot be read
     * @throws IOException if the response cannot be written
     */
    public void renderResponse(final HttpServletResponse response) throws SQLException, IOException {
        trace(GET_PAGE);
        final String page;
        final Blob download;
        try (CallableStatement call = connection().prepareCall(GET_PAGE)) {
            call.registerOutParameter(1, Types.CLOB);
            call.registerOutParameter(2, Types.BLOB);
            call.execute();
            download = call.getBlob(2);
            final Clob clob = call.getClob(1);
            // A null CLOB gives an empty page: no headers are set, and the body is empty unless a
            // file was sent.
            if (clob == null) {
                page = "";
            } else {
                try (Reader r = clob.getCharacterStream()) {
                    page = StreamCopy.string(r);
                }
            }
        }
        // Leading "Name: value" lines are headers. The first line that is empty, has no colon,
        // starts with a colon, or has a space before its colon ends them. An empty line is
        // consumed; any other stopping line starts the body. Example: "Status: 404 Not
        // Found\nContent-type: text/html\n\n<p>x" sets 404 and text/html and sends "<p>x".
        int body = 0;
        while (body < page.length()) {
            final int end = page.indexOf('\n', body);
            // Stripping '\r' lets CRLF line ends parse the same as LF.
            final String line = (end < 0 ? page.substring(body) : page.substring(body, end)).replace("\r", "");
            final int colon = line.indexOf(':');
            if (line.isEmpty() || colon <= 0 || line.substring(0, colon).contains(" ")) {
                body = line.isEmpty() && end >= 0 ? end + 1 : body;
                break;
            }
            header(response, line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            // A header on the last line with no newline leaves an empty body.
            body = end < 0 ? page.length() : end + 1;
        }
        // Headers must be set before the output stream is written, since they cannot change once
        // the response is committed. A downloaded file replaces the body text entirely, but the
        // headers still apply.
        try (InputStream in = download == null ? StreamCopy.toInputStream(page.substring(body)) : download.getBinaryStream()) {
            streams.copy(in, response.getOutputStream());
        }
    }

    private static void header(final HttpServletResponse response, final String name, final String value) {
        switch (name.toLowerCase(Locale.ROOT)) {
        case "status":
            // Only the leading number is used, so "404 Not Found" gives 404. A non-numeric value
            // throws NumberFormatException.
            response.setStatus(Integer.parseInt(value.split(" ")[0]));
            break;
        case "content-type":
            response.setContentType(value);
            break;
        case "location":
            // Location forces 302, overriding an earlier Status line; a Status line after it
            // overrides it again.
            response.setStatus(HttpServletResponse.SC_FOUND);
            response.setHeader(name, value);
            break;
        default:
            // addHeader, not setHeader, so repeated names give repeated headers.
            response.addHeader(name, value);
        }
    }

    /**
     * Only the statements are closed here; the connection never is.
     */
    private Connection connection() throws SQLException {
        final Connection conn = connections.getConnection();
        if (conn == null) {
            throw new SQLException("No connection for the PL/SQL web agent");
        }
        return conn;
    }

    private void trace(final CharSequence sql) {
        if (trace) {
            log.info(sql.toString());
        }
    }

    private static Map<String, String> cgiEnvironment(final HttpServletRequest request) {
        final Map<String, String> cgi = new LinkedHashMap<>();
        put(cgi, "REQUEST_METHOD", request.getMethod());
        put(cgi, "SCRIPT_NAME", request.getContextPath() + request.getServletPath());
        put(cgi, "PATH_INFO", request.getPathInfo());
        put(cgi, "QUERY_STRING", request.getQueryString());
        put(cgi, "CONTENT_TYPE", request.getContentType());
        // -1 means the length is unknown, so no CONTENT_LENGTH is passed.
        put(cgi, "CONTENT_LENGTH", request.getContentLengthLong() < 0 ? null : Long.toString(request.getContentLengthLong()));
        put(cgi, "SERVER_NAME", request.getServerName());
        put(cgi, "SERVER_PORT", Integer.toString(request.getServerPort()));
        put(cgi, "SERVER_PROTOCOL", request.getProtocol());
        put(cgi, "REQUEST_PROTOCOL", request.getScheme());
        put(cgi, "REMOTE_ADDR", request.getRemoteAddr());
        put(cgi, "REQUEST_CHARSET", request.getCharacterEncoding());
        // getHeaderNames may return null when the container denies access to headers. Example:
        // "Accept-Language" becomes HTTP_ACCEPT_LANGUAGE. Only the first value of each header is
        // passed.
        for (final Enumeration<String> names = request.getHeaderNames(); names != null && names.hasMoreElements();) {
            final String name = names.nextElement();
            put(cgi, "HTTP_" + name.toUpperCase(Locale.ROOT).replace('-', '_'), request.getHeader(name));
        }
        return cgi;
    }

    private static void put(final Map<String, String> cgi, final String name, final String value) {
        // Null values are left out entirely, so the count given to init_cgi_env matches the pairs
        // bound. A later name that maps to the same key replaces the earlier one.
        if (value != null) {
            cgi.put(name, value);
        }
    }
}
