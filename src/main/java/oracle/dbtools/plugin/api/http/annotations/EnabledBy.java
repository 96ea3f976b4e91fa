package oracle.dbtools.plugin.api.http.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Configuration settings that must be true for a servlet to be enabled.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface EnabledBy {
    /**
     * The setting names
     * @return the setting names
     */
    String[] value();

    /**
     * Whether any or all of the settings must be true
     * @return the condition
     */
    Condition condition() default Condition.ALL;

    /**
     * How several settings combine
     */
    enum Condition {
        /** Enabled when any setting is true */
        ANY,
        /** Enabled when every setting is true */
        ALL
    }
}
