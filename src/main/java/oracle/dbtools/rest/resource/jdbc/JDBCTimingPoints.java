package oracle.dbtools.rest.resource.jdbc;

import oracle.dbtools.common.timing.TimingPoint;

/**
 * The timing points of the JDBC resources.
 */
public final class JDBCTimingPoints {
    /** Reading the metadata of a REST enabled object */
    public static final TimingPoint OBJECT_METADATA = new TimingPoint(TimingPoint.FINE_TIMING, "Object Metadata");

    /**
     * Only holds constants, so the constructor is private and never called.
     */
    private JDBCTimingPoints() {
    }
}
