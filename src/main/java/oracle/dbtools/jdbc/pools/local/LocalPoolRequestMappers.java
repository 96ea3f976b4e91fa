package oracle.dbtools.jdbc.pools.local;

import java.nio.file.Path;
import java.util.Locale;
import java.util.Set;

import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.RequestMapper;
import oracle.dbtools.url.mapping.RequestMappers;

/**
 * The mappers of pool folders: a pool serves the requests below its folder's name in lower case
 * ({@code /ords/hr/...} for {@code databases/hr}), or, when the folder lists hosts, every request
 * for those hosts.
 */
public final class LocalPoolRequestMappers {
    private final Log log;
    private final RequestMappers requestMappers;

    public LocalPoolRequestMappers(final Log log, final RequestMappers requestMappers) {
        this.log = log;
        this.requestMappers = requestMappers;
    }

    /**
     * @param poolFolder a pool folder
     * @return the mapper of its requests
     */
    public RequestMapper mapper(final Path poolFolder) {
        final Set<String> hosts = Hostnames.read(poolFolder);
        final RequestMapper.Builder mapper = requestMappers.anyPath().modify();
        // Hosts replace the name: a folder that lists hosts gets no base path and serves every
        // path for those hosts.
        if (hosts.isEmpty()) {
            // Lower case, so databases/HR serves /ords/hr/...
            mapper.basePath(poolFolder.getFileName().toString().toLowerCase(Locale.ROOT));
        } else {
            hosts.forEach(mapper::host);
        }
        final RequestMapper built = mapper.build();
        log.finest("Pool folder " + poolFolder + " serves " + built);
        return built;
    }
}
