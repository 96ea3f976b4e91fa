/*
 * Serves the images on the approval page with GET. A request that matches the images template is
 * served from the class path. A request on the icons template reads the logo a client registered
 * from user_ords_clients and streams it with its stored content type. Unknown or non-numeric
 * client ids, and clients without a logo, get not found.
 */
package oracle.dbtools.oauth;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.inject.Provider;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.reflect.ClassLoaderResources;
import oracle.dbtools.common.resources.ResourcesContainer;
import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions;
import oracle.dbtools.http.resources.HttpResourceHandler;
import oracle.dbtools.http.resources.HttpResources;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.routes.PathTemplates;

/**
 * The images of the approval page: the default client icon (oauth-content/images/ on the class
 * path) and the logo a client registered, by the client's id.
 */
@Provides
@Dispatches({ @PathTemplate("/oauth/images/:name"), @PathTemplate("/oauth/user/clients/icons/:id") })
public class OAuthResources extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private final HttpResourceHandler images;
	private final PathTemplates pathTemplates;
	private final Provider<Connection> conn;

	@Inject
	public OAuthResources(final ClassLoaderResources classLoaderResources, final HttpResources httpResources,
			final PathTemplates pathTemplates, @Named("ords") final Provider<Connection> conn) {
		// Built once in the constructor and reused by every request.
		this.images = httpResources.serve(ResourcesContainer.builder(classLoaderResources).base("oauth-content/images/").build())
				.basePath("oauth/images").build();
		this.pathTemplates = pathTemplates;
		this.conn = conn;
	}

	@Override
	protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
		// Only the icons template has an id parameter, so a null id means the images template
		// matched.
		final String id = pathTemplates.matchedTemplate(req).parameters().get("id");
		if (id == null) {
			images.service(req, resp);
			return;
		}
		// The content type filter makes a client without a logo fall into the not found branch
		// below.
		try (PreparedStatement stmt = conn.get().prepareStatement(
				"select logo_content_type, logo from ords_metadata.user_ords_clients where id = ? and logo_content_type is not null")) {
			stmt.setBigDecimal(1, clientId(id));
			try (ResultSet rs = stmt.executeQuery()) {
				if (!rs.next()) {
					throw new NotFoundException();
				}
				// Set before the body is written, because the stream below writes the response
				// body.
				resp.setContentType(rs.getString("logo_content_type"));
				try (InputStream logo = rs.getBinaryStream("logo")) {
					// A row whose logo column is null still gets the content type, with an empty
					// body.
					if (logo != null) {
						logo.transferTo(resp.getOutputStream());
					}
				}
			}
		} catch (SQLException e) {
			throw JDBCServletResponseExceptions.handle(e);
		}
	}

	// For example, "42" gives 42, while "abc" gives not found instead of a failed query.
	private static BigDecimal clientId(final String id) {
		try {
			return new BigDecimal(id);
		} catch (NumberFormatException e) {
			throw new NotFoundException();
		}
	}
}
