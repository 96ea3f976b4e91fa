/*
 * Tells plugins which route template a request was dispatched to, and what values its parameters
 * took. It reads the score that the dispatcher stored under the shared dispatch-score attribute.
 * Without a PatternDispatchScore there, the answer is null. Otherwise an anonymous
 * PathTemplateMatch takes the name and pattern from the score and recomputes the parameters on
 * each call by matching the pattern against the request path. The provider holds no state, so one
 * application-scoped instance serves every request.
 */
package oracle.dbtools.http.dispatch;

import jakarta.inject.Inject;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.immutables.ImmutableMultiMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.http.dispatch.hooks.DispatchHookBase;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.collections.MultiMap;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;

/**
 * Provides {@link PathTemplates}: the route of a request is the pattern of the score it was
 * dispatched with, and its parameters come from matching that pattern against the request path.
 */
@Provides(PathTemplates.class)
@ApplicationScoped
public class PathTemplatesProvider implements PathTemplates {

    @Inject
    PathTemplatesProvider() {
    }

    @Override
    public PathTemplateMatch matchedTemplate(final HttpServletRequest request) {
        // Uses the same attribute key as the dispatch hooks, so it only works after dispatch has
        // stored a score.
        Object score = request.getAttribute(DispatchHookBase.DISPATCH_SCORE_ATTRIBUTE);
        if (!(score instanceof PatternDispatchScore)) {
            return null;
        }
        final PatternDispatchScore matched = (PatternDispatchScore) score;
        // The URI view is captured once here; each later parameters call reads the path from it.
        final UriRequest uri = UriRequest.uriRequest(request);
        return new PathTemplateMatch() {
            @Override
            public String name() {
                return matched.name();
            }

            @Override
            public String pattern() {
                return matched.pattern().toString();
            }

            @Override
            public MultiMap<String, String> parameters() {
                // The default reads the raw path, so parameter values keep any percent-encoding.
                return parameters(false);
            }

            @Override
            public MultiMap<String, String> parameters(final boolean decode) {
                Map<String, String> values = matched.pattern().match(decode ? uri.getPathInfo() : uri.getRawPathInfo());
                ImmutableMultiMap.Builder<String, String> parameters = Immutables.multiMaps().builder();
                // A null match result yields an empty multimap rather than null.
                if (values != null) {
                    for (Map.Entry<String, String> value : values.entrySet()) {
                        parameters.add(value.getKey(), value.getValue());
                    }
                }
                return parameters.build();
            }
        };
    }
}
