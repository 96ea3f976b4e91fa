/*
 * Declares the GraphQL configuration keys, their defaults and their translated descriptions as
 * named ConfigurationSetting fields for the dependency-injection container. The public key and
 * default constants let other code look settings up by name. The private @Named fields register
 * each setting under that same key. Cache entries default to one minute after last access and two
 * minutes after being written. Query nesting defaults to 5 levels, and the feature level defaults
 * to ENABLED.
 */
package oracle.dbtools.graphql.settings;

import jakarta.inject.Named;

import java.util.concurrent.TimeUnit;

import oracle.dbtools.common.util.GraphQLConfigurationLevel;
import oracle.dbtools.graphql.GraphQLMessages;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.Translatable;

@Provides
public abstract class GraphQLSettings {

	/**
	 * Being abstract with a private constructor, the class cannot be instantiated; only its static
	 * fields are used.
	 */
	private GraphQLSettings(){}
	
	/**
	 * Resolves descriptions through GraphQLMessages, passing the message id and any format
	 * arguments.
	 */
	private static final Translatable message(String messageId, Object... arguments) {
		return GraphQLMessages.from(messageId, arguments);
	}

	/* Cache configuration --------------------------------------------------- */

	/** The configuration name for 'cache.metadata.graphql.expireAfterAccess'. */
	public static final String GRAPHQL_CACHE_EXPIRE_AFTER_ACCESS = "cache.metadata.graphql.expireAfterAccess";

	/** The default value for 'cache.metadata.graphql.expireAfterAccess'. */
	public static final TimeDuration GRAPHQL_CACHE_EXPIRE_AFTER_ACCESS_DEFAULT = new TimeDuration(1L, TimeUnit.MINUTES);

	/** Time-to-idle for entries in the GraphQL cache. */
	@Named(GRAPHQL_CACHE_EXPIRE_AFTER_ACCESS)
	private static final ConfigurationSetting _GRAPHQL_CACHE_EXPIRE_AFTER_ACCESS =
			ConfigurationSetting.setting(
					GRAPHQL_CACHE_EXPIRE_AFTER_ACCESS_DEFAULT,
					message("GRAPHQL_CACHE_EXPIRE_AFTER_ACCESS"));
	
	/** The configuration name for 'cache.metadata.graphql.expireAfterWrite'. */
	public static final String GRAPHQL_CACHE_EXPIRE_AFTER_WRITE = "cache.metadata.graphql.expireAfterWrite";

	/** The default value for 'cache.metadata.graphql.expireAfterWrite'. */
	public static final TimeDuration GRAPHQL_CACHE_EXPIRE_AFTER_WRITE_DEFAULT = new TimeDuration(2L, TimeUnit.MINUTES);

	/** Time-to-live for entries in the GraphQL cache. */
	@Named(GRAPHQL_CACHE_EXPIRE_AFTER_WRITE)
	private static final ConfigurationSetting _GRAPHQL_CACHE_EXPIRE_AFTER_WRITE =
			ConfigurationSetting.setting(
					GRAPHQL_CACHE_EXPIRE_AFTER_WRITE_DEFAULT,
					message("GRAPHQL_CACHE_EXPIRE_AFTER_WRITE"));
	
	/** The configuration name for 'feature.graphql.max.nesting.depth'. */
	public static final String GRAPHQL_MAX_NESTING_DEPTH =  "feature.graphql.max.nesting.depth";

	/** The default value for 'feature.graphql.max.nesting.depth'. */
	public static final int GRAPHQL_MAX_NESTING_DEPTH_DEFAULT = 5;

	/**
	 * The description for this setting is looked up under GRAPHQL_MAX_NESTING_DEPTH_DESCRIPTION,
	 * not the bare key name as the two cache settings do.
	 */
	@Named(GRAPHQL_MAX_NESTING_DEPTH)
	private static final ConfigurationSetting _GRAPHQL_MAX_NESTING_DEPTH =
			ConfigurationSetting.setting(
					GRAPHQL_MAX_NESTING_DEPTH_DEFAULT,
					message("GRAPHQL_MAX_NESTING_DEPTH_DESCRIPTION"));
	
	/** The configuration name for 'feature.graphql'. */
	public static final String GRAPHQL_CONFIGURATION_LEVEL =  "feature.graphql";

	/** The default value for 'feature.graphql'. */
	public static final GraphQLConfigurationLevel GRAPHQL_CONFIGURATION_LEVEL_DEFAULT = GraphQLConfigurationLevel.ENABLED;

	/**
	 * Unlike the other settings, this one passes the enum class along with its default.
	 * DISABLE_ALL is the value that makes GraphQLEngineContext throw DisabledException, and the
	 * default ENABLED lets requests through.
	 */
	@Named(GRAPHQL_CONFIGURATION_LEVEL)
	private static final ConfigurationSetting _GRAPHQL_CONFIGURATION_LEVEL =
			ConfigurationSetting.setting(GraphQLConfigurationLevel.class, GRAPHQL_CONFIGURATION_LEVEL_DEFAULT,
					message("GRAPHQL_CONFIGURATION_LEVEL_DESCRIPTION"));
	

}
