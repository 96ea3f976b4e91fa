package oracle.dbtools.common.config.db;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Changes the parameters of the connect descriptor in a JDBC URL such as
 * {@code jdbc:oracle:thin:@(DESCRIPTION=(ADDRESS=...)(CONNECT_DATA=(SERVICE_NAME=x)))}.
 */
public final class ConnectDescriptorMutator {
    private static final Pattern DESCRIPTION = Pattern.compile("\\(\\s*DESCRIPTION\\s*=", Pattern.CASE_INSENSITIVE);

    /**
     * The parameters that can be changed.
     */
    public enum Parameter {
        SERVICE_NAME,
        RETRY_COUNT
    }

    /**
     * Where a parameter must already be present.
     */
    public enum Constraint {
        /**
         * Every occurrence is replaced, and there must be at least one
         */
        ALL,
        /**
         * Every occurrence is replaced; when there is none, the parameter is added to each description
         */
        ANY
    }

    private String url;

    public ConnectDescriptorMutator(final String url) {
        this.url = url;
    }

    /**
     * Whether a URL holds a connect descriptor
     * @param url the URL, may be null
     * @return true when it does
     */
    public static boolean containsConnectDescriptor(final String url) {
        // A null URL gives false rather than an exception.
        return url != null && DESCRIPTION.matcher(url).find();
    }

    /**
     * Replace the value of a parameter
     * @param parameter the parameter
     * @param value its new value
     * @param constraint where it must be present
     * @throws ConnectDescriptorMutatorException if the parameter is absent and must be present
     */
    public void replace(final Parameter parameter, final Object value, final Constraint constraint)
            throws ConnectDescriptorMutatorException {
        // The parameter name and '=' may have spaces around them and any case, e.g. "(
        // service_name = x )". The value runs up to the first ')', so a value holding ')' is cut
        // there.
        final Pattern occurrence = Pattern.compile("\\(\\s*" + parameter.name() + "\\s*=[^)]*\\)", Pattern.CASE_INSENSITIVE);
        // quoteReplacement keeps any '$' or '\' in the value literal when replaceAll substitutes
        // it.
        final String replacement = Matcher.quoteReplacement("(" + parameter.name() + "=" + value + ")");
        final Matcher m = occurrence.matcher(url);
        // For ALL, one occurrence anywhere is enough. Every occurrence in every description is
        // then replaced.
        if (m.find()) {
            url = m.replaceAll(replacement);
        } else if (constraint == Constraint.ALL) {
            throw new ConnectDescriptorMutatorException(
                    "The connect descriptor has no " + parameter.name().toLowerCase(Locale.ROOT) + " to replace");
        } else {
            // With ANY and no occurrence, the parameter goes right after each "(DESCRIPTION="
            // opening, and that opening is rewritten in upper case without spaces. For example,
            // "(description =(ADDRESS=...))" with RETRY_COUNT 3 becomes
            // "(DESCRIPTION=(RETRY_COUNT=3)(ADDRESS=...))".
            url = DESCRIPTION.matcher(url).replaceAll(Matcher.quoteReplacement("(DESCRIPTION=") + replacement);
        }
    }

    @Override
    public String toString() {
        return url;
    }
}
