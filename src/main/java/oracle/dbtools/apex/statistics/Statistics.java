package oracle.dbtools.apex.statistics;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.List;

import oracle.dbtools.apex.security.ValidatedProceduresCache;

/**
 * The running totals of the PL/SQL gateway since it started: pages served, bytes sent, errors,
 * uploaded files, requests in progress, request and database timings, and the most recent error
 * and log messages. Each request served records itself through a {@link Request}.
 */
public final class Statistics {
  /**
   * One gateway-wide instance. started is set here at class load and set again by start.
   */
  private static final Statistics INSTANCE = new Statistics();
  /** How many error messages, log lines and timings are kept */
  private static final int KEPT = 100;

  private final Deque<ErrorMessage> errors = new ArrayDeque<>();
  private final Deque<String> logs = new ArrayDeque<>();
  private final Timings totalTimes = new Timings();
  private final Timings dbTimes = new Timings();
  private long started = System.currentTimeMillis();
  private long pagesServed;
  private long bytesSent;
  private long totalErrors;
  private long totalFiles;
  private int activeRequests;
  private ValidatedProceduresCache securityCache;

  private Statistics() {
  }

  /**
   * @return the statistics of the gateway
   */
  public static Statistics getInstance() {
    return INSTANCE;
  }

  /**
   * Note the start of the gateway, and the procedure validation cache whose size is reported
   * @param cache the procedure validation cache, may be null
   */
  public synchronized void start(final ValidatedProceduresCache cache) {
    // Restarts uptime from now; the counters are not reset.
    started = System.currentTimeMillis();
    securityCache = cache;
  }

  /**
   * Record the start of a request
   * @return the record of the request
   */
  public synchronized Request startRequest() {
    activeRequests++;
    return new Request();
  }

  /**
   * Record an uploaded file
   */
  public synchronized void fileUploaded() {
    totalFiles++;
  }

  /**
   * Forget the error messages
   */
  public synchronized void clearErrorMessages() {
    errors.clear();
  }

  /**
   * Forget the log messages
   */
  public synchronized void clearLogging() {
    logs.clear();
  }

  /**
   * @return a snapshot of the statistics
   */
  public synchronized Report getReport() {
    return new Report(this);
  }

  private synchronized void log(final String message) {
    keep(logs, message);
  }

  private synchronized void error(final Date date, final String message) {
    totalErrors++;
    keep(errors, new ErrorMessage(date, message));
  }

  private synchronized void end(final long bytes, final long totalMillis, final long dbMillis, final boolean page) {
    // Paired with the increment in startRequest. Request.end runs this at most once, so a request
    // is never subtracted twice.
    activeRequests--;
    bytesSent += bytes;
    if (page) {
      pagesServed++;
    }
    totalTimes.add(totalMillis);
    dbTimes.add(dbMillis);
  }

  /**
   * Bounded first-in first-out queue: the 101st add drops the oldest, so at most KEPT remain.
   * Callers hold the Statistics lock, also for the Timings they update.
   */
  private static <T> void keep(final Deque<T> kept, final T item) {
    kept.addLast(item);
    if (kept.size() > KEPT) {
      kept.removeFirst();
    }
  }

  /**
   * The record of one request being served
   */
  public final class Request {
    /**
     * nanoTime gives the elapsed time; it is not a wall-clock time.
     */
    private final long start = System.nanoTime();
    private long bytes;
    private long dbNanos;
    private boolean page;
    private boolean ended;

    private Request() {
    }

    /**
     * Record the outcome of the request as failed or not
     * @param error true when the request failed
     * @param message the description of the failure
     * @param date when it failed
     */
    public void setError(final boolean error, final String message, final Date date) {
      // A call with error false records nothing; only true adds to totalErrors and the kept
      // messages.
      if (error) {
        error(date, message);
      }
    }

    /**
     * Record a page written
     * @param count the bytes of the page
     */
    public void pageSent(final long count) {
      page = true;
      bytes += count;
    }

    /**
     * Record time spent in the database
     * @param nanos the time
     */
    public void dbTime(final long nanos) {
      dbNanos += nanos;
    }

    /**
     * Record the end of the request
     * @param line the log line of the request
     */
    public void end(final String line) {
      if (!ended) {
        ended = true;
        // Nanoseconds are truncated to whole milliseconds, so 1_999_999 ns counts as 1 ms.
        Statistics.this.end(bytes, (System.nanoTime() - start) / 1_000_000, dbNanos / 1_000_000, page);
        log(line);
      }
    }
  }

  /**
   * The most recent durations of something, in milliseconds
   */
  public static final class Timings {
    private final Deque<Long> kept = new ArrayDeque<>();
    private long total;
    private long count;
    /**
     * Starts at Long.MAX_VALUE so the first add sets it; getMinimum reports 0 until then.
     */
    private long minimum = Long.MAX_VALUE;
    /**
     * Starts at 0, so getMaximum is 0 when nothing was added.
     */
    private long maximum;

    private Timings() {
    }

    /**
     * The deque is copied, so a report's timings do not change as later requests end.
     */
    private Timings(final Timings other) {
      kept.addAll(other.kept);
      total = other.total;
      count = other.count;
      minimum = other.minimum;
      maximum = other.maximum;
    }

    private void add(final long millis) {
      keep(kept, millis);
      total += millis;
      count++;
      minimum = Math.min(minimum, millis);
      maximum = Math.max(maximum, millis);
    }

    /** @return the sum of all durations */
    public long getTotal() {
      return total;
    }

    /** @return the shortest duration, 0 when none */
    public long getMinimum() {
      return count == 0 ? 0 : minimum;
    }

    /** @return the longest duration */
    public long getMaximum() {
      return maximum;
    }

    /** @return the mean of all durations */
    public Number getAverage() {
      // Mean over every duration since the start, while the median uses only the last KEPT.
      return count == 0 ? 0d : (double) total / count;
    }

    /** @return the median of the most recent durations */
    public Number getMedian() {
      if (kept.isEmpty()) {
        return 0d;
      }
      final long[] sorted = kept.stream().mapToLong(Long::longValue).sorted().toArray();
      final int middle = sorted.length / 2;
      // For 10, 20, 40, 70 the median is (20 + 40) / 2 = 30.0. An odd count returns the middle
      // long, so the Number may be a Long or a Double.
      return sorted.length % 2 == 1 ? sorted[middle] : (sorted[middle - 1] + sorted[middle]) / 2d;
    }
  }

  /**
   * A snapshot of the statistics
   */
  public static final class Report {
    private final long reportTime = System.currentTimeMillis();
    private final long uptime;
    private final long pagesServed;
    private final long bytesSent;
    private final long totalErrors;
    private final long totalFiles;
    private final int securityCacheSize;
    private final int securityCacheMaxEntries;
    private final int activeRequests;
    private final List<ErrorMessage> errors;
    private final List<String> logs;
    private final Timings totalTimes;
    private final Timings dbTimes;

    /**
     * Runs under the Statistics lock from getReport, so the figures agree with each other.
     */
    private Report(final Statistics s) {
      uptime = reportTime - s.started;
      pagesServed = s.pagesServed;
      bytesSent = s.bytesSent;
      totalErrors = s.totalErrors;
      totalFiles = s.totalFiles;
      // The size may still count expired entries that have not been cleaned up.
      securityCacheSize = s.securityCache == null ? 0 : s.securityCache.size();
      securityCacheMaxEntries = s.securityCache == null ? 0 : s.securityCache.maxSize();
      activeRequests = s.activeRequests;
      // Copies, so later errors and log lines do not alter this report.
      errors = new ArrayList<>(s.errors);
      logs = new ArrayList<>(s.logs);
      totalTimes = new Timings(s.totalTimes);
      dbTimes = new Timings(s.dbTimes);
    }

    /** @return the errors, oldest first */
    public List<ErrorMessage> getErrors() {
      return errors;
    }

    /** @return the log lines, oldest first */
    public List<String> getLogs() {
      return logs;
    }

    /** @return when the report was made */
    public long getReportTime() {
      return reportTime;
    }

    /** @return the milliseconds since the gateway started */
    public long getUptime() {
      return uptime;
    }

    /** @return the pages served */
    public long getPagesServed() {
      return pagesServed;
    }

    /** @return the bytes of the pages served */
    public long getBytesSent() {
      return bytesSent;
    }

    /** @return the errors met */
    public long getTotalErrors() {
      return totalErrors;
    }

    /** @return the files uploaded */
    public long getTotalFiles() {
      return totalFiles;
    }

    /** @return the entries of the procedure validation cache */
    public int getSecurityCacheSize() {
      return securityCacheSize;
    }

    /** @return the most entries the procedure validation cache holds */
    public int getSecurityCacheMaxEntries() {
      return securityCacheMaxEntries;
    }

    /** @return the entries of the page cache, -1 as the gateway caches no pages */
    public long getCacheSize() {
      return -1L;
    }

    /** @return the most entries of the page cache, -1 as the gateway caches no pages */
    public long getCacheMaxEntries() {
      return -1L;
    }

    /** @return the requests being served */
    public int getActiveRequests() {
      return activeRequests;
    }

    /** @return the durations of the requests */
    public Timings getTotalTimes() {
      return totalTimes;
    }

    /** @return the durations of the database calls of the requests */
    public Timings getDbTimes() {
      return dbTimes;
    }
  }
}
