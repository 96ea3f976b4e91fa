/*
 * Administrative JSON endpoint over the shared Statistics instance, dispatched on the name of the
 * matched path template. GET on the root renders a summary report, GET on errors or log lists the
 * recorded entries, and DELETE on errors or log clears them. Each GET renderer fetches a report,
 * sets the JSON content type and writes one object through a JSONWriter that the try block closes
 * once rendering ends. The servlet is registered under the configuration privilege named in its
 * annotation.
 */
package oracle.dbtools.apex.statistics;

import jakarta.inject.Inject;

import java.io.IOException;
import java.math.BigDecimal;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Timestamps;
import oracle.dbtools.http.errors.MethodNotAllowedException;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.http.annotations.RequiresPrivilege;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;

@Provides(HttpServlet.class)
@Dispatches({
    // These template names are the strings the switch statements in doGet and doDelete compare
    // against, so renaming a template requires changing the matching case.
    @PathTemplate(name="statistics", value="/_/statistics/", methods="GET"),
    @PathTemplate(name="errors", value="/_/statistics/errors", methods={ "GET", "DELETE" }),
    @PathTemplate(name="log", value="/_/statistics/log", methods={ "GET", "DELETE" } )
  })
@RequiresPrivilege("oracle.dbtools.auth.privileges.builtin.Configurations")
public class ModApexStats extends HttpServlet {
  private final JSONStreams json;
  private final PathTemplates routes;

  private static final long serialVersionUID = 2153081302319159066L;

  @Inject
  ModApexStats(PathTemplates routes, JSONStreams json) {
    this.routes = routes;
    this.json = json;
  }

  @Override
  protected void doDelete(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    final PathTemplateMatch match = routes.matchedTemplate(request);
    // Only errors and log accept DELETE. The statistics template allows just GET, so its name
    // reaches the default branch.
    switch(match.name()) {
      case "errors":
        Statistics.getInstance().clearErrorMessages();
        // A 204 status is sent because clearing produces no body to return.
        response.setStatus(HttpServletResponse.SC_NO_CONTENT);
        break;
      case "log":
        Statistics.getInstance().clearLogging();
        response.setStatus(HttpServletResponse.SC_NO_CONTENT);
        break;
      default:
        // The allowed-methods list names only GET, which is the single method the statistics route
        // accepts.
        throw new MethodNotAllowedException(new String[] { "GET" });
    }
  }

  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    final PathTemplateMatch match = routes.matchedTemplate(request);
    // Any name other than errors or log, which here means the statistics root, renders the
    // summary.
    switch(match.name()) {
      case "errors":
        renderErrors(request, response);
        break;
      case "log":
        renderLog(request, response);
        break;
      default:
        renderStatistics(request, response);
        break;
    }
  }

  private void renderErrors(HttpServletRequest request, HttpServletResponse response) throws IOException {
    final Statistics.Report report = Statistics.getInstance().getReport();
    response.setContentType(ContentTypes.JSON.mediaType());
    try(final JSONWriter jsonWriter = json.jsonWriter(response.getWriter())) {
      jsonWriter.startObject();
      jsonWriter.propertyName("items");
      jsonWriter.startArray();
      // Entries are written in the reverse of the order the report returns them, each as an object
      // with a time_stamp and a message.
      for(ErrorMessage error : Iterables.reverse(report.getErrors())) {
        jsonWriter.startObject();
        // The error's Date is converted to epoch milliseconds before being formatted as a
        // timestamp string.
        jsonWriter.property("time_stamp", Timestamps.toString(error.getDate().getTime()));
        jsonWriter.property("message", error.getMessage());
        jsonWriter.endObject();
      }
      jsonWriter.endArray();
      jsonWriter.endObject();
    }
  }

  private void renderLog(HttpServletRequest request, HttpServletResponse response) throws IOException {
    final Statistics.Report report = Statistics.getInstance().getReport();
    response.setContentType(ContentTypes.JSON.mediaType());
    try (final JSONWriter jsonwriter = json.jsonWriter(response.getWriter())) {
      jsonwriter.startObject();
      jsonwriter.propertyName("items");
      jsonwriter.startArray();
      // Log entries are plain strings, so each item carries only a message and no timestamp,
      // unlike the errors listing.
      for (String msg : Iterables.reverse(report.getLogs())) {
        jsonwriter.startObject();
        jsonwriter.property("message", msg);
        jsonwriter.endObject();
      }
      jsonwriter.endArray();
      jsonwriter.endObject();
    }
  }

  private void renderStatistics(HttpServletRequest request, HttpServletResponse response) throws IOException {
    final Statistics.Report report = Statistics.getInstance().getReport();
    final UriRequest uri = UriRequest.uriRequest(request);
    response.setContentType(ContentTypes.JSON.mediaType());
    try(final  JSONWriter jsonWriter = json.jsonWriter(response.getWriter())) {
      jsonWriter.startObject();
      jsonWriter.property("report_time", Timestamps.toString(report.getReportTime()));
      jsonWriter.propertyName("uptime").value(report.getUptime());
      jsonWriter.propertyName("pages_served").value(report.getPagesServed());
      jsonWriter.propertyName("bytes_sent").value(report.getBytesSent());
      jsonWriter.propertyName("total_errors").value(report.getTotalErrors());
      jsonWriter.propertyName("total_files").value(report.getTotalFiles());
      // The security cache figures are always written; with no security cache configured they come
      // through as whatever the report holds.
      jsonWriter.propertyName("security_cache_size").value(report.getSecurityCacheSize());
      jsonWriter.propertyName("security_cache_max_entries").value(report.getSecurityCacheMaxEntries());
      // omit "cache" properties when no cache configured
      if(report.getCacheSize() != -1L) {
        // cache_size and cache_max_entries appear together or not at all.
        jsonWriter.propertyName("cache_size").value(report.getCacheSize());
        jsonWriter.propertyName("cache_max_entries").value(report.getCacheMaxEntries());
      }
      jsonWriter.propertyName("active_requests").value(report.getActiveRequests());

      jsonWriter.propertyName("total_times");
      // total_times and db_times share the nested object layout that timingsAsJson writes.
      timingsAsJson(jsonWriter, report.getTotalTimes());
      jsonWriter.propertyName("db_times");
      timingsAsJson(jsonWriter, report.getDbTimes());

      // The errors and log properties give links to the two detail endpoints, built from the
      // current request through UriRequest.
      jsonWriter.property("errors", uri.resolveLocation("errors"));
      jsonWriter.property("log", uri.resolveLocation("log"));
      jsonWriter.endObject();
    }
  }

  // Writes one timings object in which total is a whole number and minimum, average, median and
  // maximum are decimals. Total, minimum and maximum are wrapped in BigDecimal before conversion,
  // while average and median are converted directly.
  private void timingsAsJson(final JSONWriter json, final Statistics.Timings timings) {
    json.startObject();
    // longValue discards any fractional part, so a total of 12.9 is reported as 12.
    json.propertyName("total").value(new BigDecimal(timings.getTotal()).longValue());
    json.propertyName("minimum").value(new BigDecimal(timings.getMinimum()).doubleValue());
    json.propertyName("average").value(timings.getAverage().doubleValue());
    json.propertyName("median").value(timings.getMedian().doubleValue());
    json.propertyName("maximum").value(new BigDecimal(timings.getMaximum()).doubleValue());
    json.endObject();
  }
}
