/*
 * Creates, removes and inspects change streams on native, non-view collections by generating
 * PL/SQL that manages database notification directives plus two object annotations.
 * enableChangeStream writes the annotations first and then creates the directive, and
 * removeChangeStreamIfExists drops the directive and then the annotations. Both start from the
 * state that getChangeStreamAnnotations reads back. getChangeStreamCollection resolves the
 * directive's notification view from the stored directive name and checks whether that view
 * exposes the transaction id columns. parseOptions turns a command's BSON options into the
 * ChangeStreamCmdOptions consumed by enableChangeStream.
 */
package oracle.ml;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ml.agg.SQLBuilder;
import oracle.soda.rdbms.impl.CollectionDescriptor;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * Support changestreams. Changestream sits on top of the database functionality which is named
 * directives. Once you enable changestream directives, the changes are written to change
 * tables which we provide a view onto. The view may also expose the transaction id
 * (USN, SLOT, SQN columns) of each change.
 */
public class ChangeStream {
    private static final Logger LOG = Logger.getLogger(ChangeStream.class.getName());

    /**
     * Annotation whose value is the directive name; its presence is what marks a collection or
     * schema as having a change stream.
     */
    private static String ANNOTATION_CHANGESTREAM = "changeStream";
    /**
     * Annotation holding the pre/post image flag as the string "true" or "false".
     */
    private static String ANNOTATION_PRE_AND_POST = "changeStreamPreAndPostImages";

    /**
     * Result of getChangeStreamCollection: directiveViewName is the notification_view reported for
     * the directive, and hasTransactionId is true only when that view has all three of USN, SLOT
     * and SQN.
     */
    public static record ChangeStreamCollection(ChangeStreamAnnotations annotations,
                                                String directiveViewName,
                                                boolean hasTransactionId)
    {

    }
    /**
     * Values read back from the two annotations; directiveName is the object name plus
     * "$CHANGE_STREAM" when created by enableChangeStream.
     */
    public static record ChangeStreamAnnotations(String directiveName, boolean preAndPostImages)
    {

    }

    /**
     * Constant names are rendered verbatim into the directive's retention clause, e.g. "retention
     * 7 HOURS".
     */
    public static enum RetentionUnit
    {
        DAYS,
        HOURS,
        MINUTES
    }

    /**
     * When produced by parseOptions, retention is a whole number of at least 1 that fits in a
     * long.
     */
    public static record RetentionSettings(long retention,
                                           RetentionUnit unit)
    {

    }

    public static record ChangeStreamCmdOptions(boolean preAndPost, RetentionSettings retentionSettings)
    {

    }


    /**
     * Static utility; no instances.
     */
    private ChangeStream()
    {

    }

    /**
     * Is changestream supported based upon the options?
     * @param options option we need to decipher the options from
     * @return true if supported, else false
     * @throws MongoSodaException if we encounter an error in processing options
     */
    public static boolean isChangeStreamSupported(CollectionDescriptor options) throws MongoSodaException
    {
        // getChangeStreamAnnotations applies the same test and returns null when it fails.
        return options.isNative() && !options.isView();
    }

    /**
     * Enable changestream.
     * @param desc the collection that we want to enable changestream on
     * @param con the database connection to execute our DDL
     * @param opts the options for the changestream, for instance the retention specification
     * @throws MongoSodaException if we are not able to enable changestream
     */
    public static void enableChangeStream(CollectionDescriptor desc, Connection con, ChangeStreamCmdOptions opts) throws MongoSodaException {

        if (!isChangeStreamSupported(desc))
        {
            throw new MongoSodaException(MongoMessage.RR_CHANGE_STREAM_NOT_SUPP.get());
        }

        String schemaName = desc.getDbSchema();
        String dbObjectName = desc.getDbObjectName();
        boolean dualityView = desc.isDualityView();

        // Example: object ORDERS gives directive and notification table ORDERS$CHANGE_STREAM and
        // notification view ORDERS$CHANGE_STREAM_VIEW.
        ChangeStreamAnnotations annots = new ChangeStreamAnnotations(dbObjectName + "$CHANGE_STREAM", opts.preAndPost);
        SQLBuilder sql = new SQLBuilder();

        // We need to add an annotation to the object saying it supports changestream and what the changestream name is
        sql.append("begin").appendNewline(1)
                .append("begin").appendNewline(2)
                .append("execute immediate q'[alter ");

        // Duality views are annotated with ALTER VIEW and tables with ALTER TABLE;
        // removeChangeStreamIfExists makes the same choice.
        if (dualityView)
            sql.append("view");
        else
            sql.append("table");

        sql.appendQualifiedName(schemaName, dbObjectName)
                .append(" annotations (")
                .append(" add if not exists").appendId(ANNOTATION_CHANGESTREAM).append(" ").appendLiteral(annots.directiveName)
                .append(", ")
                .append(" add if not exists").appendId(ANNOTATION_PRE_AND_POST).append(" ").appendLiteral(String.valueOf(annots.preAndPostImages))
                .append(")]';").appendNewline(1)
                .append("exception").appendNewline(1)
                .append("when others then if sqlcode = -43557 then null; else raise; end if;").appendNewline(1)
                .append("end;").appendNewline(1);

        // Second inner block creates the directive that records inserts, updates and deletes into
        // the notification table and view named after the directive.
        sql.append("begin").appendNewline(2)
            .append("execute immediate q'[create directive ")
            .appendQualifiedName(schemaName, annots.directiveName)
            .append(" for ")
            .appendQualifiedName(schemaName, dbObjectName)
            .append(" notify on insert update delete using ")
                .appendNewline(3)
                .append(" notification table ").appendQualifiedName(schemaName, annots.directiveName).appendNewline(3)
                .append(" notification view ").appendQualifiedName(schemaName, annots.directiveName + "_VIEW").appendNewline(3);
        // Logged columns and client_info context are requested only for tables, so duality-view
        // directives carry neither clause.
        if (!dualityView)
            sql.append(" with logged columns (resid, data) key (resid) ").appendNewline(3);
        if (!dualityView)
            sql.append(" context namespace userenv attributes client_info ");

        RetentionSettings retentionSettings = opts.retentionSettings();
        // Retention is optional; without it the clause is omitted entirely rather than given a
        // default.
        if (retentionSettings != null) {
            sql.append("retention ").append(retentionSettings.retention())
                .append(" ").append(retentionSettings.unit().toString());
        }

        // Error -955 returns from the whole anonymous block, leaving the directive in place
        // without failing; any other error is re-raised and reaches the SQLException handler
        // below.
        sql.append("]'; \n").appendNewline(1)
                .append("exception").appendNewline(2)
                    .append("when others then if sqlcode = -955 then return; else ").appendNewline(2)
                    .append("raise;")
                    .append("end if;").appendNewline(1)
                .append("end;").appendNewline(0)
            .append("end;");

        try {
            // The whole anonymous block runs as one statement, so the annotation and directive
            // steps execute in order within a single round trip.
            try (PreparedStatement stmt = con.prepareStatement(sql.toString())) {
                stmt.execute();
            }

        } catch (SQLException e) {
            throw MongoSodaException.fromSqlException(e);
        }
    }

    /**
     * Remove the change stream if it exists
     * @param coll the collection we are checking changestream existence on
     * @param con the database connection
     * @throws MongoSodaException if we encounter an error.
     */
    public static void removeChangeStreamIfExists(CollectionDescriptor coll, Connection con) throws MongoSodaException {

        // No changeStream annotation, or a failed lookup (which also yields null), means there is
        // nothing to drop.
        ChangeStreamAnnotations annots = getChangeStreamAnnotations(coll, con);
        if (annots == null)
            return;

        SQLBuilder sql = new SQLBuilder();

        // The directive is dropped before the annotations; error -43521 is ignored so annotation
        // removal still runs, while the annotation ALTER sits outside that handler and any error
        // from it propagates.
        sql.append("begin").appendNewline(1)
           .append("begin").appendNewline(2)
           .append("execute immediate q'[drop directive ")
                .appendQualifiedName(coll.getDbSchema(), annots.directiveName)
                .append("]';").appendNewline(1)
           .append("exception").appendNewline(2)
           .append("when others then if sqlcode != -43521 then raise; end if;").appendNewline(1)
           .append("end;").appendNewline(1)
        .append("execute immediate q'[alter ");

        if (coll.isDualityView())
            sql.append("view ");
        else
            sql.append("table ");

        sql.appendQualifiedName(coll.getDbSchema(), coll.getDbObjectName())
                .append(" annotations (")
                .append(" drop if exists ").appendId(ANNOTATION_CHANGESTREAM).append(", ")
                .append(" drop if exists ").appendId(ANNOTATION_PRE_AND_POST)
                .append(")]';")
            .appendNewline(0)
        .append("end;");

        try {
            try (PreparedStatement stmt = con.prepareStatement(sql.toString())) {
                stmt.execute();
            }

        } catch (SQLException e) {
            throw MongoSodaException.fromSqlException(e);
        }
    }

    /**
     * Looks up the directive's notification view by owner and directive name; collection is used
     * only in the error message when no row exists.
     */
    private static String getDirectiveViewName(String collectionSchema, String directiveName, String collection, Connection con) throws MongoSodaException {

        String sql = "select notification_view\n" +
                    "from all_notification_directives\n" +
                    "where owner = ? and\n" +
                    "      directive_name = ?\n";

        try (PreparedStatement stmt = con.prepareStatement(sql))
        {
            stmt.setString(1, collectionSchema);
            stmt.setString(2, directiveName);
            ResultSet rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new MongoSodaException(MongoMessage.RR_CHANGESTREAM_NOT_ENABLED.get(collection));
            }

            // The returned view name is later used as table_name against all_tab_columns.
            return rs.getString(1);
        } catch (SQLException e)
        {
            throw MongoSodaException.fromSqlException(e);
        }
    }

    /**
     * Get the changestream collection if it exists. The collection will have the annotations
     * defining the changestream.
     * @param coll the collection we want to get the changestream collection for
     * @param con the database connection
     * @return null if the collection does not have changestream enabled or the requested collection
     */
    public static ChangeStreamCollection getChangeStreamCollection(CollectionDescriptor coll, Connection con) throws MongoSodaException {

        ChangeStreamAnnotations annotations = getChangeStreamAnnotations(coll, con);
        if (annotations == null)
            return null;

        // Throws RR_CHANGESTREAM_NOT_ENABLED when the annotation exists but no matching directive
        // row is found.
        String changeStreamView = getDirectiveViewName(coll.getDbSchema(), annotations.directiveName(), coll.getName(), con);


        // Counts how many of the three transaction id columns the notification view has.
        String sql = "select count(*)\n" +
                    "from all_tab_columns\n" +
                    "where owner = ? and\n" +
                    "      table_name = ? and\n" +
                    "      column_name in ('USN', 'SLOT', 'SQN')\n";

        boolean hasTransactionId;

        try (PreparedStatement stmt = con.prepareStatement(sql))
        {
            stmt.setString(1, coll.getDbSchema());
            stmt.setString(2, changeStreamView);
            ResultSet rs = stmt.executeQuery();
            // Only a count of exactly 3 sets the flag; e.g. a view with USN and SLOT but no SQN
            // gives 2 and so false.
            hasTransactionId = rs.next() && rs.getInt(1) == 3;
        }
        catch (SQLException e) {
            throw MongoSodaException.fromSqlException(e);
        }

        return new ChangeStreamCollection(annotations, changeStreamView, hasTransactionId);
    }

    /**
     * Returns null rather than throwing for unsupported collections, missing annotations or SQL
     * errors, so callers treat all of these as "change stream not enabled".
     */
    static ChangeStreamAnnotations getChangeStreamAnnotations(CollectionDescriptor coll, Connection con)
    {
        if (!coll.isNative() || coll.isView())
            return null;

        // At most two rows can match, one per annotation name, so the row limit does not drop
        // data.
        String sql = "select annotation_name, annotation_value\n" +
                    "from all_annotations_usage\n" +
                    "where annotation_owner = :1 and\n" +
                    "      object_name = :2 and\n" +
                    "      (annotation_name = :3 or annotation_name = :4)\n" +
                    "fetch first 2 rows only\n";

        try (PreparedStatement stmt = con.prepareStatement(sql)) {
            stmt.setString(1, coll.getDbSchema());
            stmt.setString(2, coll.getDbObjectName());
            stmt.setString(3, ANNOTATION_CHANGESTREAM);
            stmt.setString(4, ANNOTATION_PRE_AND_POST);

            ResultSet rs = stmt.executeQuery();
            String changeStream = null;
            // A missing pre/post annotation leaves the flag false.
            boolean preAndPost = false;

            while (rs.next()) {
                String name = rs.getString(1);
                if (ANNOTATION_CHANGESTREAM.equals(name)) {
                    changeStream = rs.getString(2);
                } else if (ANNOTATION_PRE_AND_POST.equals(name)) {
                    // Boolean.parseBoolean yields true only for "true" ignoring case, so any other
                    // stored value reads as false.
                    preAndPost = Boolean.parseBoolean(rs.getString(2));
                }
            }

            // Without the directive name there is nothing usable, even if the pre/post annotation
            // is present.
            if (changeStream == null) {
                return null;
            }

            return new ChangeStreamAnnotations(changeStream, preAndPost);
        } catch (SQLException e) {
            // SQL errors are logged at FINE only and turned into null.
            if (LOG.isLoggable(Level.FINE))
                LOG.fine(MongoServer.renderException(e));
            return null;
        }

    }

    /**
     * Does the schema have a collection with changestream enabled.
     * @param schema the schema we want to know if it has a collection that has changestream enabled.
     * @param con the database connection
     * @return true if changestream is enabled, false otherwise
     */
    public static boolean schemaHasChangeStream(String schema, Connection con)
    {
        // Any changeStream annotation owned by the schema counts; at most one row is fetched since
        // only existence matters.
        String sql = """
                   select *
                   from all_annotations
                   where annotation_owner = :1 and
                         annotation_name = :2
                   fetch first 1 rows only
                """;

        try (PreparedStatement stmt = con.prepareStatement(sql)) {
            stmt.setString(1, schema);
            stmt.setString(2, ANNOTATION_CHANGESTREAM);

            ResultSet rs = stmt.executeQuery();
            return rs.next();

        } catch (SQLException e) {
            if (LOG.isLoggable(Level.FINE))
                LOG.fine(MongoServer.renderException(e));
            // Query failures are reported as no change stream.
            return false;
        }
    }

    /**
     * Accepts only the keys preAndPost, retention and retentionUnit; any other key raises
     * RR_INVALID_OPTION. Example: {retention: 12, retentionUnit: "hours"} yields preAndPost false
     * with RetentionSettings(12, HOURS); an empty document yields false and null settings.
     */
    public static ChangeStreamCmdOptions parseOptions(BsonDocument opts) throws MongoSodaException {

        boolean preAndPost = false;
        Long retentionValue = null;
        String retentionUnit = null;

        for (Map.Entry<String, BsonValue> entry : opts.entrySet()) {
            BsonValue value = entry.getValue();
            String key = entry.getKey();
            switch (key) {

            case "preAndPost" -> {
                if (!value.isBoolean())
                    MongoCmd.throwInvalidType(value, "preAndPost");
                // The value is type-checked through MongoCmd.throwInvalidType before it is read.
                preAndPost = value.asBoolean().getValue();
            }
            case "retention" -> {
                if (!value.isNumber())
                    MongoCmd.throwInvalidType(value, "retention");
                // Validation of range and whole-number form is done in getRetentionValue.
                retentionValue = getRetentionValue(value);
            }
            case "retentionUnit" -> {
                if (!value.isString())
                    throw new MongoSodaException(MongoMessage.RR_CHANGESTREAM_RETENTION_BAD2.get());
                // Only stored here; the unit is matched against RetentionUnit after all keys are
                // read, so key order in the document does not matter.
                retentionUnit = value.asString().getValue();
            }
            default -> throw new MongoSodaException(MongoMessage.RR_INVALID_OPTION.get(key));
            }
        }

        // A retention unit requires a retention value.
        if (retentionUnit != null && retentionValue == null) {
            throw new MongoSodaException(MongoMessage.RR_CHANGESTREAM_RETENTION_BAD.get());
        }

        RetentionSettings retentionSettings = null;
        // Settings exist only when a retention value was given; a unit alone was already rejected
        // above.
        if (retentionValue != null) {

            // no unit specified, we default to DAYS
            RetentionUnit unit = RetentionUnit.DAYS;
            // Matching is case-insensitive, so "minutes" and "MINUTES" both map to MINUTES, while
            // an unknown unit such as "weeks" raises RR_CHANGESTREAM_RETENTION_BAD2.
            if (retentionUnit != null) {
                if (RetentionUnit.DAYS.toString().equalsIgnoreCase(retentionUnit)) {
                    unit = RetentionUnit.DAYS;
                }
                else if (RetentionUnit.HOURS.toString().equalsIgnoreCase(retentionUnit)) {
                    unit = RetentionUnit.HOURS;
                }
                else if (RetentionUnit.MINUTES.toString().equalsIgnoreCase(retentionUnit)) {
                    unit = RetentionUnit.MINUTES;
                }
                else
                {
                    throw new MongoSodaException(MongoMessage.RR_CHANGESTREAM_RETENTION_BAD2.get());
                }
            }
            retentionSettings = new RetentionSettings(retentionValue, unit);
        }
        return new ChangeStreamCmdOptions(preAndPost, retentionSettings);
    }

    /**
     * Converts any BSON number through Decimal128 to BigDecimal and accepts only whole numbers
     * from 1 up to Long.MAX_VALUE, mapping every rejection to RR_CHANGESTREAM_RETENTION_BAD.
     */
    private static long getRetentionValue(BsonValue value) throws MongoSodaException {

        BigDecimal retentionNumber;

        try {
            // Going through Decimal128 lets int32, int64, double and decimal128 values share one
            // check path; conversion failures are caught below.
            retentionNumber = value.asNumber().decimal128Value().bigDecimalValue();
        } catch (ArithmeticException | NumberFormatException e) {
            throw new MongoSodaException(MongoMessage.RR_CHANGESTREAM_RETENTION_BAD.get());
        }


        // If the value is less than 1 or has decimal part identified as not a whole number.
        if (retentionNumber.compareTo(BigDecimal.ONE) < 0 || retentionNumber.stripTrailingZeros().scale() > 0) {
            throw new MongoSodaException(MongoMessage.RR_CHANGESTREAM_RETENTION_BAD.get());
        }

        try {
            // Examples: 3.0 strips to 3 with scale 0 and passes; 2.5 has scale 1 and fails above;
            // 1E+2 strips to scale -2 and returns 100; values beyond the long range fail here.
            return retentionNumber.longValueExact();
        } catch (ArithmeticException e) {
            throw new MongoSodaException(MongoMessage.RR_CHANGESTREAM_RETENTION_BAD.get());
        }
    }
}
