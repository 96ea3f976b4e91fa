package oracle.dbtools.common.config.db;

import jakarta.inject.Inject;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.NoSuchFileException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.zip.ZipBuilder;
import oracle.dbtools.http.errors.ForbiddenException;
import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.http.annotations.RequiresPrivilege;
import oracle.dbtools.plugin.api.routes.PathTemplates;

/**
 * The pool configuration of the older layout: GET gives {@code defaults.xml} and the pool files as a
 * zip archive; PUT stores, and DELETE removes, the file that the path below it names
 * ({@code defaults.xml}, {@code conf/<pool>.xml}, {@code global/wallet/cwallet.sso}), and the pools
 * it changes are refreshed. Callers need the Configurations privilege.
 */
@Provides
@Dispatches({
    // GET takes no file name. The ":file*" parameter takes the rest of the path, slashes included,
    // e.g. conf/sales.xml.
    @PathTemplate(value = "/_/db-pools/configuration", methods = "GET"),
    @PathTemplate(value = "/_/db-pools/configuration/:file*", methods = { "PUT", "DELETE" })
})
@RequiresPrivilege("oracle.dbtools.auth.privileges.builtin.Configurations")
public class DatabasePoolsServlet extends HttpServlet {
    private static final long serialVersionUID = -6003446468994317707L;

    private final PathTemplates routes;
    private final DatabasePoolsConfigurationUpdates updates;

    @Inject
    DatabasePoolsServlet(final PathTemplates routes, final DatabasePoolsConfigurationUpdates updates) {
        this.routes = routes;
        this.updates = updates;
    }

    @Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
        // Headers are set before anything is written, since they cannot change once the response
        // is committed.
        response.setContentType("application/zip");
        response.setHeader("Content-Disposition", "attachment; filename=\"configuration.zip\"");
        // closed only when complete, so that a failure is answered in place of the archive
        final ZipBuilder zip = new ZipBuilder(response.getOutputStream());
        try {
            updates.retrieve(zip);
        } catch (NoSuchFileException e) {
            // a folder of the current layout has no defaults.xml
            throw new NotFoundException();
        }
        zip.close();
    }

    @Override
    protected void doPut(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
        try {
            // A name that is no configuration file becomes 404.
            found(updates.store(name(request), request.getInputStream()));
        } catch (AccessDeniedException e) {
            // A name leading out of the configuration folder becomes 403.
            throw new ForbiddenException();
        } catch (NoSuchFileException e) {
            // A folder without defaults.xml, or a missing file, becomes 404.
            throw new NotFoundException();
        }
        // Success has no body, so 204.
        response.setStatus(HttpServletResponse.SC_NO_CONTENT);
    }

    @Override
    protected void doDelete(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
        try {
            found(updates.remove(name(request)));
        } catch (AccessDeniedException e) {
            throw new ForbiddenException();
        } catch (NoSuchFileException e) {
            throw new NotFoundException();
        }
        response.setStatus(HttpServletResponse.SC_NO_CONTENT);
    }

    private String name(final HttpServletRequest request) {
        // "file" must match the parameter name in the PUT and DELETE template.
        return routes.matchedTemplate(request).parameters().get("file");
    }

    // Turns a false result from an update into 404.
    private static void found(final boolean configurationFile) {
        if (!configurationFile) {
            throw new NotFoundException();
        }
    }
}
