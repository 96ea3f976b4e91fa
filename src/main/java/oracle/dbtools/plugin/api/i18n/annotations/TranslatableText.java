package oracle.dbtools.plugin.api.i18n.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Text looked up in the message bundle of a type.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface TranslatableText {
    /**
     * The type whose bundle holds the text
     * @return the type
     */
    Class<?> type();

    /**
     * The key of the text in the bundle
     * @return the key
     */
    String id();
}
