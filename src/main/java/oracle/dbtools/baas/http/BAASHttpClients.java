/*
 * Holds the timeouts for outbound HTTP calls and one shared HttpClient built from them, and
 * creates request builders that set a per-request timeout and may rewrite the origin from a system
 * property. Each constructor argument that is missing or not positive is replaced by its settings
 * default. A static DEFAULT instance built from those defaults backs the static helpers, while an
 * injected instance carries the configured values. Object transfer timeouts grow with payload
 * size, bounded below by the base transfer timeout and above by the maximum.
 */
package oracle.dbtools.baas.http;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import oracle.dbtools.baas.BAASSettings;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
@ApplicationScoped
/** Provides shared HTTP client configuration for BaaS code paths that need timeouts. */
public final class BAASHttpClients {
    public static final Duration DEFAULT_CONNECT_TIMEOUT =
            duration(BAASSettings.HTTP_CONNECT_TIMEOUT_DEFAULT);
    public static final Duration DEFAULT_REQUEST_TIMEOUT =
            duration(BAASSettings.HTTP_REQUEST_TIMEOUT_DEFAULT);
    public static final Duration DEFAULT_OBJECT_TRANSFER_TIMEOUT =
            duration(BAASSettings.OCI_OBJECT_TRANSFER_TIMEOUT_DEFAULT);
    /**
     * Payload size covered by each minute of computed transfer timeout, and the fallback when a
     * non-positive rate is configured.
     */
    public static final long DEFAULT_OBJECT_TRANSFER_TIMEOUT_BYTES_PER_MINUTE =
            10485760L;
    public static final Duration DEFAULT_MAX_OBJECT_TRANSFER_TIMEOUT =
            duration(BAASSettings.OCI_MAX_OBJECT_TRANSFER_TIMEOUT_DEFAULT);

    /** System property that points outside origins at local stand-ins. */
    public static final String HOST_OVERRIDES = "fusabase.http.hostOverrides";

    /**
     * Built from the setting defaults when the class loads, so the static helpers below never see
     * configured values.
     */
    private static final BAASHttpClients DEFAULT = new BAASHttpClients(
            BAASSettings.HTTP_CONNECT_TIMEOUT_DEFAULT,
            BAASSettings.HTTP_REQUEST_TIMEOUT_DEFAULT,
            BAASSettings.OCI_OBJECT_TRANSFER_TIMEOUT_DEFAULT,
            DEFAULT_OBJECT_TRANSFER_TIMEOUT_BYTES_PER_MINUTE,
            BAASSettings.OCI_MAX_OBJECT_TRANSFER_TIMEOUT_DEFAULT);

    private final Duration connectTimeout;
    private final Duration requestTimeout;
    private final Duration objectTransferTimeout;
    private final long objectTransferTimeoutBytesPerMinute;
    private final Duration maxObjectTransferTimeout;
    private final HttpClient client;

    @Inject
    public BAASHttpClients(
            @Named("fusabase.http.connectTimeout") TimeDuration connectTimeout,
            @Named("fusabase.http.requestTimeout") TimeDuration requestTimeout,
            @Named("fusabase.oci.objectTransferTimeout") TimeDuration objectTransferTimeout,
            @Named("fusabase.oci.objectTransferTimeoutBytesPerMinute") long objectTransferTimeoutBytesPerMinute,
            @Named("fusabase.oci.maxObjectTransferTimeout") TimeDuration maxObjectTransferTimeout) {
        this.connectTimeout = positiveDuration(connectTimeout, BAASSettings.HTTP_CONNECT_TIMEOUT_DEFAULT);
        this.requestTimeout = positiveDuration(requestTimeout, BAASSettings.HTTP_REQUEST_TIMEOUT_DEFAULT);
        this.objectTransferTimeout = positiveDuration(objectTransferTimeout,
                BAASSettings.OCI_OBJECT_TRANSFER_TIMEOUT_DEFAULT);
        this.objectTransferTimeoutBytesPerMinute = positiveBytesPerMinute(objectTransferTimeoutBytesPerMinute);
        // Raised to at least the base transfer timeout, so the clamp in
        // objectTransferRequestTimeout never has its lower bound above its upper bound.
        this.maxObjectTransferTimeout = maxDuration(this.objectTransferTimeout,
                positiveDuration(maxObjectTransferTimeout, BAASSettings.OCI_MAX_OBJECT_TRANSFER_TIMEOUT_DEFAULT));
        // Only the connect timeout is set on the client; the request timeout is applied per
        // request in newRequestBuilder. Redirects are never followed, so a 3xx response reaches
        // the caller as is.
        this.client = HttpClient.newBuilder()
                .connectTimeout(this.connectTimeout)
                .followRedirects(HttpClient.Redirect.NEVER)
                .build();
    }

    public static BAASHttpClients defaults() {
        return DEFAULT;
    }

    public static HttpClient client() {
        return DEFAULT.httpClient();
    }

    public static HttpRequest.Builder requestBuilder(URI uri) {
        return DEFAULT.newRequestBuilder(uri);
    }

    public static HttpRequest.Builder requestBuilder(URI uri, Duration timeout) {
        return DEFAULT.newRequestBuilder(uri, timeout);
    }

    public static Duration objectTransferTimeout(long contentLengthBytes) {
        return DEFAULT.objectTransferRequestTimeout(contentLengthBytes);
    }

    public HttpClient httpClient() {
        return client;
    }

    public HttpRequest.Builder newRequestBuilder(URI uri) {
        return newRequestBuilder(uri, requestTimeout);
    }

    /**
     * HttpRequest.Builder.timeout rejects a zero or negative duration, so callers must pass a
     * positive one.
     */
    public HttpRequest.Builder newRequestBuilder(URI uri, Duration timeout) {
        return HttpRequest.newBuilder(overridden(uri))
                .timeout(timeout);
    }

    /**
     * The URI with its origin replaced when the system property {@value #HOST_OVERRIDES} maps it,
     * as a comma separated list of {@code origin=replacement}, for example
     * {@code https://hcaptcha.com=http://127.0.0.1:8089}; path and query are kept.
     */
    static URI overridden(URI uri) {
        // The property is read on every call, so changing it affects later requests without
        // rebuilding anything; a URI with no scheme is returned unchanged.
        String overrides = System.getProperty(HOST_OVERRIDES);
        if (overrides == null || overrides.isBlank() || uri.getScheme() == null) {
            return uri;
        }
        // The raw authority includes any user info and port, so a URI with an explicit port
        // matches only a key with that same port.
        String origin = uri.getScheme() + "://" + uri.getRawAuthority();
        for (String entry : overrides.split(",")) {
            int eq = entry.indexOf('=');
            // Entries with no '=' or starting with it are skipped; keys are trimmed and compared
            // case-insensitively, and the first match wins.
            if (eq > 0 && entry.substring(0, eq).trim().equalsIgnoreCase(origin)) {
                String query = uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery();
                // The replacement is joined directly to the raw path and query, so a trailing
                // slash on it doubles the slash; the original fragment is not carried over.
                return URI.create(entry.substring(eq + 1).trim() + uri.getRawPath() + query);
            }
        }
        return uri;
    }

    public Duration objectTransferRequestTimeout(long contentLengthBytes) {
        if (contentLengthBytes <= 0) {
            return objectTransferTimeout;
        }
        // Ceiling division gives one minute per started block: at the default rate, 25,000,000
        // bytes gives 1 + 24,999,999 / 10,485,760 = 1 + 2 = 3 minutes, which is then clamped.
        Duration computed = Duration.ofMinutes(1L
                + (contentLengthBytes - 1L) / objectTransferTimeoutBytesPerMinute);
        return minDuration(maxObjectTransferTimeout, maxDuration(objectTransferTimeout, computed));
    }

    public Duration connectTimeout() {
        return connectTimeout;
    }

    public Duration requestTimeout() {
        return requestTimeout;
    }

    public Duration objectTransferTimeout() {
        return objectTransferTimeout;
    }

    public long objectTransferTimeoutBytesPerMinute() {
        return objectTransferTimeoutBytesPerMinute;
    }

    public Duration maxObjectTransferTimeout() {
        return maxObjectTransferTimeout;
    }

    private static Duration duration(TimeDuration timeDuration) {
        return Duration.ofNanos(timeDuration.convertTo(TimeUnit.NANOSECONDS));
    }

    private static Duration positiveDuration(TimeDuration timeDuration, TimeDuration fallback) {
        // A null value falls back to the default, as does one that converts to zero or a negative
        // duration.
        Duration converted = duration(timeDuration == null ? fallback : timeDuration);
        if (converted.isNegative() || converted.isZero()) {
            return duration(fallback);
        }
        return converted;
    }

    private static long positiveBytesPerMinute(long bytesPerMinute) {
        return bytesPerMinute > 0
                ? bytesPerMinute
                : DEFAULT_OBJECT_TRANSFER_TIMEOUT_BYTES_PER_MINUTE;
    }

    private static Duration maxDuration(Duration left, Duration right) {
        return left.compareTo(right) >= 0 ? left : right;
    }

    private static Duration minDuration(Duration left, Duration right) {
        return left.compareTo(right) <= 0 ? left : right;
    }
}
