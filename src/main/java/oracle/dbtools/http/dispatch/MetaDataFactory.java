package oracle.dbtools.http.dispatch;

import jakarta.inject.Inject;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.http.routes.RoutePatterns;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Accepts;
import oracle.dbtools.plugin.api.http.annotations.CORS;
import oracle.dbtools.plugin.api.http.annotations.DisabledBy;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.FrameOptions;
import oracle.dbtools.plugin.api.http.annotations.PageSize;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.http.annotations.RequiresPrivilege;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

/**
 * Reads the routing annotations of a servlet class into {@link DispatchMetaData}: one path template
 * per {@link PathTemplate} of its {@link Dispatches}, handling the methods the template lists or,
 * when it lists none, those whose {@code doXxx} the servlet overrides. Class level annotations
 * ({@link RequiresPrivilege}, {@link EnabledBy}, {@link DisabledBy}, {@link Accepts},
 * {@link CORS}, {@link PageSize}, {@link FrameOptions}) apply to every template; a
 * {@link RequiresPrivilege} on a {@code doXxx} method applies to that method, before the
 * template's and the class's.
 */
@Provides
@ApplicationScoped
public class MetaDataFactory {
    /**
     * These are the only HTTP methods probed for a doXxx handler. A template may still list
     * another method; it then gets no handler.
     */
    private static final String[] METHODS = { "GET", "POST", "PUT", "DELETE", "PATCH", "HEAD", "OPTIONS", "TRACE" };

    private final RoutePatterns routes;

    @Inject
    MetaDataFactory(final RoutePatterns routes) {
        this.routes = routes;
    }

    /**
     * @param type a servlet class
     * @return its routing metadata; without {@link Dispatches} it has no routes
     */
    public DispatchMetaData forType(final Class<?> type) {
        DispatchMetaData.Builder builder = DispatchMetaData.builder();
        // Every route of this servlet shares the handle set here, while each method carries its
        // own doXxx Method.
        builder.handle(type);
        RequiresPrivilege privilege = type.getAnnotation(RequiresPrivilege.class);
        if (privilege != null) {
            builder.requiresPrivilege(privilege.value());
        }
        EnabledBy enabledBy = type.getAnnotation(EnabledBy.class);
        if (enabledBy != null) {
            builder.enabledBy(Arrays.asList(enabledBy.value()));
            builder.enabledByCondition(enabledBy.condition().toString());
        }
        DisabledBy disabledBy = type.getAnnotation(DisabledBy.class);
        if (disabledBy != null) {
            builder.disabledBy(Arrays.asList(disabledBy.value()));
        }
        Accepts accepts = type.getAnnotation(Accepts.class);
        if (accepts != null) {
            builder.accepts(accepts.value());
        }
        CORS cors = type.getAnnotation(CORS.class);
        if (cors != null) {
            builder.cors(cors.value());
            // An empty dynamicAllowedOriginsSource leaves the builder's value unset, so a blank
            // annotation default never overrides another source.
            if (!NullOrEmpty.nullOrEmpty(cors.dynamicAllowedOriginsSource())) {
                builder.dynamicAllowedOriginsSource(cors.dynamicAllowedOriginsSource());
            }
        }
        PageSize pageSize = type.getAnnotation(PageSize.class);
        if (pageSize != null) {
            builder.pageSize(pageSize.value());
        }
        FrameOptions frameOptions = type.getAnnotation(FrameOptions.class);
        if (frameOptions != null) {
            builder.frameOptions(frameOptions.value());
        }
        Dispatches dispatches = type.getAnnotation(Dispatches.class);
        if (dispatches != null) {
            for (PathTemplate template : dispatches.value()) {
                // Templates are added in the order the Dispatches annotation lists them.
                builder.pathTemplate(pathTemplate(type, template));
            }
        }
        return builder.build();
    }

    private PathTemplateMetaData pathTemplate(final Class<?> type, final PathTemplate template) {
        PathTemplateMetaData.Builder builder = PathTemplateMetaData.builder(routes.pattern(template.value()));
        builder.name(template.name());
        builder.overlaps(template.overlaps());
        builder.securityOverridable(template.securityOverridable());
        builder.cors(template.cors());
        builder.frameOptions(template.frameOptions());
        builder.transport(template.transport());
        builder.accepts(template.accepts());
        if (!NullOrEmpty.nullOrEmpty(template.requiresPrivilege())) {
            builder.requiresPrivilege(template.requiresPrivilege());
        }
        if (!NullOrEmpty.nullOrEmpty(template.dynamicAllowedOriginsSource())) {
            builder.dynamicAllowedOriginsSource(template.dynamicAllowedOriginsSource());
        }
        // The handler lookup is the same for every template of the class. It is redone per
        // template, not shared.
        Map<String, Method> handlers = handlers(type);
        if (template.methods().length > 0) {
            for (String method : template.methods()) {
                // Lookup is by upper-case name, so "get" finds doGet. If the servlet declares no
                // matching doXxx, handler is null and the method is still added, with no handle
                // and no method privilege.
                Method handler = handlers.get(method.toUpperCase(Locale.ROOT));
                builder.add(new MethodMetaData(method, handler, privilege(handler)));
            }
        } else {
            // Without listed methods, only the overridden doXxx become routes. A servlet that
            // overrides none yields a template with no methods.
            for (Map.Entry<String, Method> handler : handlers.entrySet()) {
                builder.add(new MethodMetaData(handler.getKey(), handler.getValue(), privilege(handler.getValue())));
            }
        }
        return builder.build();
    }

    private static String privilege(final Method handler) {
        // A null handler means no method-level privilege, so the template's or the class's
        // applies.
        RequiresPrivilege privilege = handler == null ? null : handler.getAnnotation(RequiresPrivilege.class);
        return privilege == null ? null : privilege.value();
    }

    /**
     * The {@code doXxx} methods the servlet or its own base classes declare, by HTTP method; those
     * of the servlet API and of {@link HttpServletBase} only refuse the method, so they do not
     * count.
     */
    private static Map<String, Method> handlers(final Class<?> type) {
        Map<String, Method> handlers = new LinkedHashMap<>();
        for (String method : METHODS) {
            // For example, "DELETE" becomes "doDelete" and "OPTIONS" becomes "doOptions".
            String name = "do" + method.charAt(0) + method.substring(1).toLowerCase(Locale.ROOT);
            // The walk runs from the servlet up its superclasses. It stops before HttpServletBase
            // and any javax.servlet class, so their refusing doXxx are never picked up.
            for (Class<?> c = type; c != null && c != HttpServletBase.class
                    && !c.getName().startsWith("javax.servlet."); c = c.getSuperclass()) {
                try {
                    // getDeclaredMethod also finds non-public methods, but only with exactly the
                    // (HttpServletRequest, HttpServletResponse) signature. The break keeps the
                    // most derived declaration.
                    handlers.put(method, c.getDeclaredMethod(name, HttpServletRequest.class, HttpServletResponse.class));
                    break;
                } catch (NoSuchMethodException e) {
                    // not declared at this level, look in the superclass
                }
            }
        }
        return handlers;
    }
}
