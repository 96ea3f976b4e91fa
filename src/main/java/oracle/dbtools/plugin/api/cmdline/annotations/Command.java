package oracle.dbtools.plugin.api.cmdline.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;

/**
 * Names a {@link oracle.dbtools.plugin.api.cmdline.CommandProvider}.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Command {
    /** @return the command name, the first argument that selects it */
    String name();

    /** @return the description shown in the launcher's help */
    TranslatableText description();

    /** @return true when the command parses its own arguments, so the launcher hands them on as given */
    boolean processArgs() default false;

    /** @return true when the launcher's help lists the command */
    boolean documented() default true;
}
