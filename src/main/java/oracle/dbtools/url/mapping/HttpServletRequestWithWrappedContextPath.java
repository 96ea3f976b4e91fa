/*
 * Wraps a servlet request so that its context path and all URI-derived values come from a
 * UriRequest instead of the underlying request. The static wrap method returns a Builder. Its
 * contextPath and uri setters are both optional. build either uses the supplied UriRequest as is,
 * or derives one from the request with the context path replaced. Calls not overridden here go to
 * the wrapped request.
 */
package oracle.dbtools.url.mapping;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import oracle.dbtools.http.servlet.UriRequest;

/**
 * Provides an HttpServletRequest wrapper with {@code contextPath} changed via the
 * {@link Builder#contextPath(String)} method value.
 */
public class HttpServletRequestWithWrappedContextPath extends HttpServletRequestWrapper {

  /**
   * Returned as is by getContextPath. It stays null if the builder's contextPath was never called,
   * even when a UriRequest was supplied.
   */
  private final String contextPath;

private HttpServletRequestWithWrappedContextPath(HttpServletRequest request, UriRequest uri, String contextPath) {
    super(request);
    this.contextPath = contextPath;
    this.uri = uri;
}
@Override
public String getContextPath() {
    return contextPath;
}

@Override
public String getPathInfo () {
    // The path, URL, scheme, host, port and security getters read from the UriRequest rather than
    // the wrapped request, so they agree with the rewritten context path.
    return uri.getPathInfo();
}

public String getQueryString () {
    return uri.getQueryString();
}

@Override
public String getRequestURI () {
    return uri.getRequestURI();
}

@Override
public StringBuffer getRequestURL() {
    return uri.getRequestURL();
}

public String getScheme () {
    return uri.getScheme();
}

@Override
public String getServerName () {
    return uri.getServerName();
}

public int getServerPort () {
    return uri.getServerPort();
}

public boolean isSecure (){
    return uri.isSecure();
}

@Override
public Object getAttribute (String name){
    if (name == URI_REQUEST_ATTRIBUTE) {
        return uri;
    } else {
        return super.getAttribute(name);
    }
}

 public static Builder wrap(HttpServletRequest request) {
    return new Builder(request);
  }

  /**
   * Attribute key, the fully qualified UriRequest class name, checked in getAttribute to hand back
   * the UriRequest itself.
   */
  private final String URI_REQUEST_ATTRIBUTE = UriRequest.class.getName();
  private final UriRequest uri;

  public static class Builder {
    private HttpServletRequest request;
    private String contextPath;
    private UriRequest uri;

    public Builder(HttpServletRequest request) {
      this.request = request;
    }

    public Builder contextPath(String contextPath) {
      this.contextPath = contextPath;
      return this;
    }

    public Builder uri(UriRequest uri) {
        this.uri = uri;
        return this;
    }

    public HttpServletRequest build() {
        // A supplied UriRequest keeps its own context path, so getContextPath and the URI getters
        // only line up when both were built from the same value.
        if (uri == null) {
            // if UriRequest object has not been set, then create it
            uri = UriRequest.uriRequest(request).modify().contextPath(contextPath).build();
            return new HttpServletRequestWithWrappedContextPath(request, uri, contextPath);
        } else {
            // if UriRequest object has been set, then it is used as given
            return new HttpServletRequestWithWrappedContextPath(request, uri, contextPath);
        }
    }

  }
}
