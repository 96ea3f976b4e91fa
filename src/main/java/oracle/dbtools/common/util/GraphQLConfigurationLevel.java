package oracle.dbtools.common.util;

/**
 * How much of the GraphQL feature is available (setting {@code feature.graphql}).
 */
public enum GraphQLConfigurationLevel {
    /** GraphQL queries and the GraphiQL page are available */
    ENABLED,
    /** GraphQL queries are available, the GraphiQL page is not */
    DISABLE_GRAPHIQL,
    /** Neither GraphQL queries nor the GraphiQL page are available */
    DISABLE_ALL
}
