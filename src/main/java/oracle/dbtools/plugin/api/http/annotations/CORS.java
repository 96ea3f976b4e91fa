package oracle.dbtools.plugin.api.http.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The cross origin resource sharing policy of a servlet.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface CORS {
    /**
     * The policy
     * @return the policy
     */
    CrossOriginSharingPolicy value() default CrossOriginSharingPolicy.INHERIT;

    /**
     * The configuration setting that lists origins allowed dynamically
     * @return the setting name, empty when none
     */
    String dynamicAllowedOriginsSource() default "";
}
