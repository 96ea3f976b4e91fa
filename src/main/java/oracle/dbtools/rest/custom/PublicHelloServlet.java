/*
 * Answers GET requests on the /custom/public-hello route with a fixed plain-text greeting, then
 * logs the request at the finest level through the injected log; the Provides and Dispatches
 * annotations register the servlet and its route, so it needs no other setup.
 */
package oracle.dbtools.rest.custom;

import jakarta.inject.Inject;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

@Provides(HttpServlet.class)
@Dispatches(@PathTemplate("/custom/public-hello"))
public class PublicHelloServlet extends HttpServletBase {

  private final Log log;

  private static final long serialVersionUID = 1L;

  @Inject
  public PublicHelloServlet(Log log) {
    this.log = log;
  }

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    resp.setContentType("text/plain");
    resp.getWriter().print("Hello from a public servlet!\n");
    // Flushing commits the response, so status, headers and body are sent before the logging step
    // runs.
    resp.flushBuffer();

    log.finest(req.toString());
  }
}
