package oracle.dbtools.graphql;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * The messages of the GraphQL endpoint, kept in the resource bundle of this class's name.
 */
public final class GraphQLMessages {

    /**
     * Only static members; never instantiated.
     */
    private GraphQLMessages() {
    }

    /**
     * @param key       the message key
     * @param arguments the arguments of the message pattern
     * @return the message
     */
    public static Translatable from(final String key, final Object... arguments) {
        // Bound to this class, whose name selects the bundle; the arguments are kept for the
        // message pattern.
        return new TranslatableMessage(GraphQLMessages.class, key, "", arguments);
    }
}
