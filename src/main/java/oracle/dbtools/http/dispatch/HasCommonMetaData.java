package oracle.dbtools.http.dispatch;

/**
 * Something that carries the common routing settings of a route.
 */
public interface HasCommonMetaData {
    /**
     * @return the common settings
     */
    CommonMetaData common();
}
