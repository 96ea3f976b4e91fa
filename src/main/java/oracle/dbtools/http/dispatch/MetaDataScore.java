/*
 * Scores a route whose path template and HTTP method both matched a request, and carries the three
 * layers of settings for it: the servlet-wide DispatchMetaData, the PathTemplateMetaData and the
 * MethodMetaData. The constructor passes the type, priority, name, pattern and overlap flag up to
 * PatternDispatchScore, which ranks the score. common() layers the settings, and the CORS
 * accessors read their answers from it. Equality extends the superclass's with the template and
 * the method.
 */
package oracle.dbtools.http.dispatch;

import java.util.List;
import java.util.Objects;

import oracle.dbtools.http.cors.CrossOriginSharingConstraints;
import oracle.dbtools.plugin.api.http.annotations.CrossOriginSharingPolicy;
import oracle.dbtools.plugin.api.http.annotations.HTTPAuthenticationScheme;

/**
 * The score of a route whose path and method both matched a request.
 */
public class MetaDataScore extends PatternDispatchScore
        implements HasCommonMetaData, HasRouteAuthenticationSchemes, CrossOriginSharingConstraints {
    /**
     * Servlet-wide settings; common() uses them only as the fallback layer.
     */
    private final DispatchMetaData metadata;
    private final PathTemplateMetaData pathTemplate;
    private final MethodMetaData method;

    public MetaDataScore(final int priority, final DispatchMetaData metadata, final PathTemplateMetaData pathTemplate,
            final MethodMetaData method) {
        // The type comes from the servlet metadata, and the name, pattern and overlap flag come
        // from the template, so neither argument may be null.
        super(metadata.type(), priority, pathTemplate.name(), pathTemplate.pattern(), pathTemplate.hasOverlaps());
        this.metadata = metadata;
        this.pathTemplate = pathTemplate;
        this.method = method;
    }

    public DispatchMetaData metadata() {
        return metadata;
    }

    public PathTemplateMetaData pathTemplate() {
        return pathTemplate;
    }

    public MethodMetaData method() {
        return method;
    }

    /**
     * @return what handles the matched method
     */
    public Object handle() {
        return method.handle();
    }

    /**
     * @return true when the route refuses to have its security overridden by privilege mappings
     */
    public boolean isSecurityOverrideProtected() {
        // Inverted because the template records whether overriding is allowed, while callers ask
        // whether it is forbidden.
        return !pathTemplate.isSecurityOverridable();
    }

    /**
     * Settings of the matched method win (its privilege), then those of the route; any left unset
     * come from the servlet.
     */
    @Override
    public CommonMetaData common() {
        // The route's settings are merged with the servlet's first, and the method then lays its
        // own privilege over that result when it names one. Nothing is cached, so each call redoes
        // the merge.
        return method.common(pathTemplate.common().merge(metadata.common()));
    }

    @Override
    public List<HTTPAuthenticationScheme> authenticationSchemes() {
        // Authentication schemes come from the path template alone; the method and servlet layers
        // play no part.
        return pathTemplate.authSchemes();
    }

    @Override
    public CrossOriginSharingPolicy policy() {
        // Each CORS accessor calls common() again, so reading all three repeats the merge three
        // times.
        return common().cors();
    }

    @Override
    public Iterable<String> allowedOrigins() {
        return common().allowedOrigins();
    }

    @Override
    public String dynamicAllowedOriginsSource() {
        return common().dynamicAllowedOriginsSource();
    }

    @Override
    public boolean equals(final Object obj) {
        if (!super.equals(obj)) {
            return false;
        }
        MetaDataScore other = (MetaDataScore) obj;
        // The servlet metadata is left out of equality and, to match, out of hashCode.
        return Objects.equals(pathTemplate, other.pathTemplate) && Objects.equals(method, other.method);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), pathTemplate, method);
    }

    @Override
    public String toString() {
        // Shows only the method name and pattern, not the priority or the template name.
        return "MetaDataScore [method=" + method.name() + ", pattern=" + pattern() + "]";
    }
}
