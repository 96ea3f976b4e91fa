package oracle.dbtools.plugin.api.http.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import oracle.dbtools.plugin.api.security.annotations.TransportPolicy;

/**
 * A route pattern dispatched by a servlet, with the policies that apply to the route.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface PathTemplate {
    /**
     * The route pattern, for example {@code /_/sql/:id}
     * @return the pattern
     */
    String value();

    /**
     * The name of the route
     * @return the name, empty when unnamed
     */
    String name() default "";

    /**
     * The HTTP methods the route accepts; empty means the methods the servlet overrides
     * @return the methods
     */
    String[] methods() default {};

    /**
     * The media types the route accepts in a request body
     * @return the media types, empty means any
     */
    String[] accepts() default {};

    /**
     * The cross origin policy of the route
     * @return the policy
     */
    CrossOriginSharingPolicy cors() default CrossOriginSharingPolicy.INHERIT;

    /**
     * The configuration setting that lists origins allowed dynamically
     * @return the setting name, empty when none
     */
    String dynamicAllowedOriginsSource() default "";

    /**
     * The frame options policy of the route
     * @return the policy
     */
    FramePolicy frameOptions() default FramePolicy.SAME_ORIGIN;

    /**
     * The transport the route requires
     * @return the policy
     */
    TransportPolicy transport() default TransportPolicy.ANY;

    /**
     * Whether the route is expected to overlap other routes
     * @return true if it overlaps
     */
    boolean overlaps() default false;

    /**
     * The privilege the route requires
     * @return the privilege name, empty when none
     */
    String requiresPrivilege() default "";

    /**
     * Whether the route's security may be overridden by a privilege mapping
     * @return true if it may be overridden
     */
    boolean securityOverridable() default true;
}
