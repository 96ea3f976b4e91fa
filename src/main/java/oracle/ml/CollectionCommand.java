/*
 * Exposes the collection and database names a command targets.
 */
package oracle.ml;

public interface CollectionCommand {
    String getCollectionName();
    String getDatabaseName();
}
