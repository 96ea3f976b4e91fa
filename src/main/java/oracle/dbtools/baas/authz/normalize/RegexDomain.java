package oracle.dbtools.baas.authz.normalize;

import java.util.regex.Pattern;

/**
 * The text field matches the whole pattern.
 */
public record RegexDomain(Pattern anchoredRe) implements FieldDomain {}
