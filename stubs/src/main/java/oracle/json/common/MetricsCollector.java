/*
 * Stand-in for the document store library's metrics (see Configuration). Nothing is measured.
 */
package oracle.json.common;

public class MetricsCollector {
}
