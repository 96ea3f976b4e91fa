package oracle.dbtools.http.errors;

/**
 * An error that carries the reasons it happened.
 */
public interface HasReasons {
    /**
     * The reasons, possibly none
     * @return the reasons
     */
    Iterable<oracle.dbtools.common.errors.Reason> reasons();
}
