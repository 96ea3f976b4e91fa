package oracle.dbtools.rest.par.cache;

import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.io.Reader;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

import oracle.dbtools.cache.CacheConfigurations;
import oracle.dbtools.common.jdbc.ClobReader;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.rest.par.state.PAREntity;
import oracle.dbtools.rest.par.state.PARPatternTuple;
import oracle.dbtools.rest.par.state.PARStateDecoder;
import oracle.dbtools.rest.principals.cache.PrincipalsCache;

/**
 *  Cache for retrieving PAR entities
 *
 */
public class PARCache {


    private final Log log;
    private final LoadingCache<PARRequest, PAREntity> parLoadingCache;

    /**
     * Constructor for PARCache
     *
     * @param log       logger
     * @param cacheConf cache configurations
     */
    public PARCache(Log log, CacheConfigurations cacheConf) {
        this.log = log;
        // Entries are keyed by PARRequest, so its equality decides whether repeated lookups for
        // the same token share one cached entity.
        parLoadingCache = cacheConf.pars().cacheBuilder().build(new CacheLoaderForPARRequest(log));
    }

    /**
     * Get the full PAR entity by its token
     *
     * @param conn        database connection
     * @param decoder     decoder for database contents
     * @param parToken    PAR token
     * @return the PAR entity, or null if none is found or it is no longer valid
     * @throws SQLException
     */
    public PAREntity getPAR(Connection conn, PARStateDecoder decoder, String parToken) throws SQLException {
        PARRequest parRequest = new PARRequest(conn, decoder, parToken);

        // getUnchecked wraps loader exceptions, including the service-unavailable one, in an
        // unchecked exception that reaches the caller. A loader that finds no valid entity gives
        // null, which the cache does not store but reports as InvalidCacheLoadException.
        PAREntity parEntity;
        try {
            parEntity = parLoadingCache.getUnchecked(parRequest);
        } catch (CacheLoader.InvalidCacheLoadException e) {
            parEntity = null;
        }
        if (parEntity != null) {

            // A cached entity can outlive its remaining lifetime; validity is rechecked on every
            // hit and the stale entry is dropped so the next call reloads it from the database.
            if (parEntity.isValid()) {
                log.finest("[PAR] valid par entity retrieved.");
                return parEntity;
            } else {
                log.finest("[PAR] cache invalidation by time in ORDS.");
                parLoadingCache.invalidate(parRequest);
            }
        } else {
            log.finest("[PAR] cache retrieved null.");
        }
            return null;

    }

    /**
     * Cache loader for PAR cache
     *
     */
    private final class CacheLoaderForPARRequest extends CacheLoader<PARRequest, PAREntity> {

        private final Log log;

        private CacheLoaderForPARRequest(Log log) {
            this.log = log;
        }

        /**
         * Returns false while ORDS is installing, upgrading, validating or uninstalling, and also
         * when the status view has no rows.
         */
        public boolean isORDSAvailable(Connection conn) {

            boolean isAvailable                   = false;

            try (PreparedStatement stmt = conn.prepareStatement("select status from ords_metadata.ords_status"); ResultSet rs = stmt.executeQuery()) {

                boolean hasNext = rs.next();
                if (hasNext) {
                    String rawStatus = rs.getString("status");
                    isAvailable = !(PrincipalsCache.ORDSStatus.INSTALLING.name().equals(rawStatus) || PrincipalsCache.ORDSStatus.UPGRADING.name().equals(rawStatus) || PrincipalsCache.ORDSStatus.VALIDATING.name().equals(rawStatus) || PrincipalsCache.ORDSStatus.UNINSTALLING.name().equals(rawStatus));
                }
            }
            catch (SQLException e) {
                int sqlErrorCode = e.getErrorCode();

                // if the ORDS_STATUS view doesn't exist or the column status doesn't exist, this may be an older version of ORDS
                if (sqlErrorCode == 942 || sqlErrorCode == 904) {
                    log.finest("[PAR] Potential mismatch of ORDS version: status column or ORDS_STATUS view missing.");
                    isAvailable = true;
                }
                else {
                    log.finest("[PAR] Unexpected error determining if ORDS is available for PAR operations.");
                    throw JDBCServletResponseExceptions.handle(e);
                }
            }
            return isAvailable;
        }


        private static final String LOG_LEVEL = "FINEST";

        private static final String PAR_STATE_AND_EXPIRATION = "BEGIN ? := ORDS_METADATA.ORDS_PAR.STATE_FROM_PAR(p_par_token => ?); "
                + "? := ORDS_METADATA.ORDS_PAR.PAR_EXPIRATION(p_par_token => ?); END;";

        private static final String PAR_HANDLER_ID_BY_ALIAS = "select handler_id from ORDS_METADATA.user_ords_par where alias = ? and source_type = 'HANDLER'";

        @Override
        public PAREntity load(PARRequest parRequest) throws Exception {
            // Throwing here, instead of returning null, keeps a temporary unavailability from
            // looking like an unknown token.
            if (!isORDSAvailable(parRequest.conn)) {
                throw PARCacheException.serviceUnavailable();
            }
            try {
                PAREntity entity = getPARFromDB(parRequest.conn, parRequest.decoder, parRequest.parToken);

                // Only valid entities are returned; everything else, including loader errors
                // below, becomes null for the caller.
                if (entity != null && entity.isValid()) {
                    return entity;
                }  else return null;

            } catch (Exception e)  {
                log.warning(e);
                return null;
            }
        }


        private PAREntity getPARFromDB(Connection conn, PARStateDecoder decoder, String parToken) throws Exception {
            // Both the state and the remaining seconds are read in one block so they describe the
            // same PAR row.
            try (CallableStatement call = conn.prepareCall(PAR_STATE_AND_EXPIRATION)) {

                // CLOB
                call.registerOutParameter(1, Types.CLOB);
                // Params
                call.setString(2, parToken);
                // Time left
                call.registerOutParameter(3, Types.NUMERIC);
                call.setString(4, parToken);

                call.execute();
                Clob clob = call.getClob(1);
                String sessionState = null;
                if (clob != null) {
                    try (Reader stream = new ClobReader(clob)) {
                        sessionState = StreamCopy.string(stream);
                    }
                }
                if (NullOrEmpty.nullOrEmpty(sessionState)) {
                    // PAR entry not found
                    log("[PAR] No matching PAR entry");
                    return null;
                }
                else {
                    BigDecimal secondsLeft = call.getBigDecimal(3);

                    // The entity is built only when more than zero seconds remain; a null value
                    // from the database would throw here.
                    if (isDBEntryValid(secondsLeft)) {
                        PAREntity entity = decoder.decode(sessionState, secondsLeft);
                        return bindHandlerId(conn, entity);
                    } else {
                        // No longer valid.
                        log("[PAR] PAR no longer valid.");
                        return null;
                    }
                }
            } catch (SQLException e) {
                log("[PAR] SQL exception for session retrieval");
                log.finest(e);
            }
            return null;
        }

        /**
         * Fills in the handler id from the database only when the first tuple lacks one; entities
         * that already carry ids skip the query.
         */
        private PAREntity bindHandlerId(Connection conn, PAREntity entity) throws SQLException {
            List<PARPatternTuple> tuples = entity.getAllPatternTuples();
            // If the list of pattern tuples is empty, skip binding.
            if (tuples.isEmpty())
                return entity;

            // Assumption is that all of the pattern tuples in the list have the same alias value,
            // so we just grab the alias bound to the first pattern tuple in the list.
            PARPatternTuple tuple = tuples.get(0);

            if (tuple.getHandlerId() != null)
                return entity;

            BigDecimal handlerId = getHandlerId(conn, tuple.getAlias());

            if (handlerId != null)
                entity.bindHandlerId(tuple.getAlias(), handlerId);

            return entity;
        }

        private BigDecimal getHandlerId(Connection conn, String alias) throws SQLException {

            try (PreparedStatement stmt = conn.prepareStatement(PAR_HANDLER_ID_BY_ALIAS)) {
                stmt.setString(1, alias);
                try (ResultSet rs = stmt.executeQuery()) {
                    boolean hasNext = rs.next();
                    // Only the first row is used if several handlers share the alias.
                    if (hasNext) return rs.getBigDecimal("handler_id");
                }
            }

            return null;
        }

        private boolean isDBEntryValid(BigDecimal secondsLeft) {
            return secondsLeft.compareTo(BigDecimal.ZERO) > 0;
        }

        private void log(String message) {
            if ("FINEST".equals(LOG_LEVEL)) {
                log.finest(message);
            } else {
                log.info(message);
            }
        }

    }

}
