package oracle.dbtools.url.mapping;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Set;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.uri.ContextPaths;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The {@link RequestMappers} of the context path the standalone server serves the application under
 * ({@code standalone.context.path}, {@code /ords} by default).
 */
@Provides
@ApplicationScoped
public class RequestMappersProvider implements RequestMappers {
    private static final String CONTEXT_PATH = "standalone.context.path";
    private static final String DEFAULT_CONTEXT_PATH = "/ords";

    private final String contextPath;
    private final RequestMapper anyPath;

    /**
     * @param conf the global settings
     */
    @Inject
    public RequestMappersProvider(final SecureConfiguration conf) {
        // The setting, /ords when unset, is turned into servlet form by ContextPaths before the
        // mappers compare against it.
        this(ContextPaths.instance().contextPath(conf.get(CONTEXT_PATH, DEFAULT_CONTEXT_PATH)));
    }

    /**
     * @param contextPath the context path, in the servlet form ({@code /ords}, or empty for the root)
     */
    public RequestMappersProvider(final String contextPath) {
        this.contextPath = contextPath;
        // Built once and shared. With no base path and no hosts, it matches every request under
        // the context path.
        this.anyPath = new RequestMapper(contextPath, List.of(), Set.of(), false, false);
    }

    @Override
    public RequestMapper anyPath() {
        return anyPath;
    }

    @Override
    public String getContextPath() {
        return contextPath;
    }

    @Override
    public boolean isPDBMapping(final RequestMapper mapper) {
        return mapper.isPDBMapping();
    }

    @Override
    public boolean isPLSQLMapper(final RequestMapper mapper) {
        return mapper.isPLSQLMapping();
    }

    @Override
    public RequestMapper plsql(final RequestMapper mapper) {
        // Returns a new mapper; the builder copies the lists, so the mapper passed in is
        // unchanged.
        return mapper.modify().plsql().build();
    }
}
