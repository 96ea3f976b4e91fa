/*
 * Turns a set of string properties into typed, checked settings for the Mongo-compatible listener.
 * Each setting is a static Option that pairs a property key with a default and a Validation.
 * Option.get reads the key from the properties, then parses and validates it, or returns the
 * default when the key is absent. The constructors hand the properties to Configuration, and init
 * then copies each option into an instance field that the getters expose. Several defaults come
 * from JVM system properties read once when the class loads, so a malformed one fails class
 * initialization. A reflective static block gathers the key of every Option field into the set
 * that getMongoProperties returns.
 */
package oracle.ml;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import oracle.json.common.Configuration;

import org.bson.UuidRepresentation;

public class MongoConfiguration extends Configuration implements DatabaseSettings {
	
	
	/**
	 * Represents the highest supported MongoDB compatibility level.
	 */ 
	public static final int MONGO_MAX_COMPATIBILITY_LEVEL = 1;


	/**
	 * Accepts "latest", meaning MONGO_MAX_COMPATIBILITY_LEVEL, or a plain decimal with no sign and
	 * no leading zeros; anything else, null included, throws IllegalArgumentException. For example
	 * "1" gives 1 and "2" is rejected as unsupported, while "01" and "-1" fail the pattern.
	 * "99999999999" matches the pattern but overflows int, and the catch turns that into the
	 * invalid-level error.
	 */
	static public int parseCompatibilityLevel(String level) {
	    if ("latest".equals(level)) {
	      return MONGO_MAX_COMPATIBILITY_LEVEL;
	    } else if (level != null && level.matches("0|[1-9][0-9]*")) {
	      try {
	        int v = Integer.parseInt(level);
	        if (v > MONGO_MAX_COMPATIBILITY_LEVEL)
	          throw new IllegalArgumentException("Unsupported Mongo compatibility level: " + level);
	        return v;
	      } catch (NumberFormatException e) {
	        throw new IllegalArgumentException("Invalid Mongo compatibility level: " + level, e);
	      }
	    } else {
	      throw new IllegalArgumentException("Invalid Mongo compatibility level: " + level);
	    }
	}


	/**
	 * Represents the default Mongo compatibility level, read from the
	 * mongo.compatibilityLevel system property.
	 * <ul>
	 * <li> invalid - Throw an exception
	 * </ul>
	 */ 
	public static final int DEFAULT_MONGO_COMPATIBILITY_LEVEL = parseCompatibilityLevel(System.getProperty("mongo.compatibilityLevel", "0")); 

	/**
	 * A configured value is parsed through parseCompatibilityLevel, so bad text surfaces as
	 * IllegalArgumentException from parsing rather than the MongoSodaException a failed validation
	 * gives. The range check then applies the same 0 to MONGO_MAX_COMPATIBILITY_LEVEL bounds to
	 * the parsed number.
	 */
	private final static Option<Integer> MONGO_COMPATIBILITY_LEVEL =
			  new Option<Integer>("mongo.compatibilityLevel", 
					  DEFAULT_MONGO_COMPATIBILITY_LEVEL, new Validation<Integer>() {
				         public boolean valid(Integer value) {
				        	 return value >= 0 && value <= MONGO_MAX_COMPATIBILITY_LEVEL; }}) {
	             Integer parse(String value) {
	            	 return parseCompatibilityLevel(value); }};

	            	   

	/**
	 * Predicate that Option.get applies to a parsed value; false makes get throw EX_BAD_CONFIG.
	 */
	interface Validation<T> {
		boolean valid(T value);
	}
	
	/**
	 * A value passes when either check passes; r is not consulted once l accepts.
	 */
	private static <T> Validation<T> or(final Validation<T> l, final Validation<T> r) {
		return new Validation<T>() {
			@Override
			public boolean valid(T value) {
				return l.valid(value) || r.valid(value);
			}
		};
	}
	
	/**
	 * Passes only values equal to test by equals, so test must be non-null.
	 */
	private static <T> Validation<T> value(final T test) {
		return new Validation<T>() {
			@Override
			public boolean valid(T value) {
				return test.equals(value);
			}
		};
	}
	
	/**
	 * Inclusive at both ends: range(1, Integer.MAX_VALUE) rejects 0 and accepts 1.
	 */
	private static Validation<Integer> range(final int min, final int max) {
		return new Validation<Integer>() {
			@Override
			public boolean valid(Integer value) {
			   return value >= min && value <= max;	
			}			
		};
	}
	
	/**
	 * Long overload, chosen by the argument types, so bounds such as TimeUnit.SECONDS.toMillis(1)
	 * select this one and give a Validation<Long>.
	 */
	private static Validation<Long> range(final long min, final long max) {
		return new Validation<Long>() {
			@Override
			public boolean valid(Long value) {
			   return value >= min && value <= max;	
			}			
		};
	}


	/**
	 * Accepts exactly 0 or at least 1000 ms: 0 and 1500 pass, while 500 and any negative value
	 * fail.
	 */
	private static Validation<Long> ZERO_ONE_SEC_OR_GREATER = or(value(Long.valueOf(0)), range(TimeUnit.SECONDS.toMillis(1), Long.MAX_VALUE));
	
	/**
	 * Binds one property key to its default, a parser supplied by each subclass and an optional
	 * Validation. The static factories build the anonymous subclasses for Integer, Long, duration,
	 * String and Boolean values.
	 */
	private abstract static class Option<T> {
		
		String key;
		T def;
		Validation<T> validation;
		
		Option(String key, T def, Validation<T> validation) {
			this.key = key;
			this.def = def;
			this.validation = validation;
		}
		
		/**
		 * An absent key returns the default as it is, without parsing or validation. Otherwise the
		 * text is parsed, and a rejected value throws MongoSodaException with EX_BAD_CONFIG, the
		 * key and the parsed value. For example, mongo.port=0 fails range(1, Integer.MAX_VALUE)
		 * and reports "mongo.port" and "0". Parse errors such as NumberFormatException pass
		 * through unchanged, and a null validation accepts anything.
		 */
		T get(Properties props) throws MongoSodaException {
			String v = props.getProperty(key);
			if(v == null) {
				return def;
			} else {
				T result = parse(v);
				if (validation != null && !validation.valid(result)) {
					throw new MongoSodaException(MongoMessage.EX_BAD_CONFIG, key, String.valueOf(result));
				}
				return parse(v);
			}
		}
		
		abstract T parse(String value);
		
		private String getKey() { return key; }
		private T getDefault() { return def; }
		
		static Option<Integer> of(String key, Integer value, Validation<Integer> validation) {
			return new Option<Integer>(key, value, validation) {
				Integer parse(String value) {
					return Integer.valueOf(value);
				}
			};
		}
		
		static Option<Long> of(String key, Long value, Validation<Long> validation) {
			return new Option<Long>(key, value, validation) {
				Long parse(String value) {
					return Long.valueOf(value);
				}
			};
		}
		
		/**
		 * A duration is a number of milliseconds, or a number with a unit (ms, s, m, h, d) as the
		 * listener settings give it, for example "30m".
		 */
		static Option<Long> durationOf(String key, Long value, Validation<Long> validation) {
			return new Option<Long>(key, value, validation) {
				Long parse(String value) {
					return parseDuration(value);
				}
			};
		}

		static Option<String> of(String key, String value, Validation<String> validation) {
			return new Option<String>(key, value, validation) {
				String parse(String value) {
					return value;
				}
			};
		}
		
		/**
		 * Boolean options carry no validation. Boolean.valueOf yields true only for "true" in any
		 * case, so other text such as "yes" gives false without an error.
		 */
		static Option<Boolean> of(String key, Boolean value) {
			return new Option<Boolean>(key, value, null) {
				Boolean parse(String value) {
					return Boolean.valueOf(value);
				}
			};
		}
	}
		
	/**
	 * Sizes here are decimal, not powers of two, so mongo.op.limit defaults to 48,000,000 and
	 * mongo.msg.limit to 16,000,000. Only mongo.op.timeout and mongo.idle.timeout go through
	 * durationOf and accept unit suffixes; the other timeouts take plain milliseconds.
	 */
	private final static Option<Integer>     MONGO_PORT = Option.of("mongo.port", Integer.valueOf(27017), range(1, Integer.MAX_VALUE));
	private final static Option<Boolean>     MONGO_SSL  = Option.of("mongo.ssl", Boolean.valueOf(true));
	private final static Option<Boolean>     MONGO_SNI  = Option.of("mongo.ssl.sni", Boolean.valueOf(false));
	private final static Option<Long>        MONGO_OP_LIMIT = Option.of("mongo.op.limit", Long.valueOf(48 * 1000 * 1000), range(1024, Long.MAX_VALUE));
	private final static Option<Integer>     MONGO_MSG_LIMIT = Option.of("mongo.msg.limit", Integer.valueOf(16 * 1000 * 1000), range(4096, Integer.MAX_VALUE));
	/**
	 * Default is 300,000 ms; a property of "10m" parses to 600,000 before validation.
	 */
	private final static Option<Long>        MONGO_OP_TIMEOUT = Option.durationOf("mongo.op.timeout", Long.valueOf(TimeUnit.MINUTES.toMillis(5)), ZERO_ONE_SEC_OR_GREATER);
	private final static Option<Long>        MONGO_OP_TIMEOUT_EXCLUSION = Option.of("mongo.op.timeout.exclusion", Long.valueOf(100), range(0, Long.MAX_VALUE)); 
	private final static Option<Long>        MONGO_IDLE_TIMEOUT = Option.durationOf("mongo.idle.timeout", Long.valueOf(TimeUnit.MINUTES.toMillis(30)), ZERO_ONE_SEC_OR_GREATER);
	private final static Option<Boolean>     MONGO_META_CACHE = Option.of("mongo.metadata.cache", Boolean.valueOf(false));
	private final static Option<Long>        MONGO_CURSOR_TIMEOUT = Option.of("mongo.cursor.timeout", Long.valueOf(TimeUnit.MINUTES.toMillis(1)), ZERO_ONE_SEC_OR_GREATER);
	/**
	 * This default and the similar ones below are read from JVM system properties when the class
	 * loads, so a non-numeric value there throws during class initialization. Because get returns
	 * defaults unchecked, a system-property default outside the option's range is used as it is.
	 */
	private final static Option<Integer>     MONGO_CURSOR_PREFETCH = Option.of("mongo.cursor.prefetchRows", Integer.valueOf(Integer.parseInt(System.getProperty("mongo.cursor.prefetchRows", "101"))), range(1, Integer.MAX_VALUE));
	private final static Option<Long>        MONGO_CURSOR_ROW_DATA_LIMIT = Option.of("mongo.cursor.rowDataLimit", Long.valueOf(Long.parseLong(System.getProperty("mongo.cursor.rowDataLimit", String.valueOf(Long.MAX_VALUE)))),range(1, Long.MAX_VALUE));
	private final static Option<Long>        MONGO_TENANT_TIMEOUT = Option.of("mongo.tenant.timeout", Long.valueOf(TimeUnit.HOURS.toMillis(1)), ZERO_ONE_SEC_OR_GREATER);
	private final static Option<Long>        MONGO_STATS_TIMEOUT = Option.of("mongo.stats.timeout", Long.valueOf(TimeUnit.DAYS.toMillis(30)), ZERO_ONE_SEC_OR_GREATER);
	private final static Option<Long>        MONGO_CACHE_TIMEOUT = Option.of("mongo.cache.timeout", Long.valueOf(TimeUnit.MINUTES.toMillis(1)), ZERO_ONE_SEC_OR_GREATER);
	private final static Option<Long>        MONGO_TXN_TIMEOUT = Option.of("mongo.transaction.timeout", Long.valueOf(TimeUnit.MINUTES.toMillis(5)), ZERO_ONE_SEC_OR_GREATER);
	/**
	 * The range -1 to 65535 admits -1 and 0 as well as real port numbers; the default is 0 unless
	 * the system property sets it.
	 */
	private final static Option<Integer>     MONGO_LOADBALANCED_PORT = Option.of("mongo.loadbalanced.port", Integer.valueOf(Integer.parseInt(System.getProperty("mongo.loadbalanced.port", "0"))), range(-1, 65535));
    /**
     * The system-property default is compared with equals("true") case-sensitively, so
     * -Dmongo.aggregation.sql=TRUE gives false. A configuration property, by contrast, goes
     * through Boolean.valueOf, which ignores case.
     */
    private final static Option<Boolean>     MONGO_DOLLAR_SQL = Option.of("mongo.aggregation.sql", Boolean.valueOf(System.getProperty("mongo.aggregation.sql", "true").equals("true")));
    private final static Option<Boolean>     MONGO_PREVIEW = Option.of("mongo.preview", Boolean.valueOf(System.getProperty("mongo.preview", "false").equals("true")));
    private final static Option<Boolean>     MONGO_UNSUP_IDX_OPTIONS = Option.of("mongo.indexes.suppressErrors", Boolean.valueOf(System.getProperty("mongo.indexes.suppressErrors", "false").equals("true")));
	private final static Option<Integer>      MONGO_HELLO_MAX_WRITE_BATCH_SIZE = Option.of("mongo.hello.maxWriteBatchSize",Integer.valueOf(Integer.parseInt(System.getProperty("mongo.hello.maxWriteBatchSize", "100000"))), range(1, Integer.MAX_VALUE));
	private final static Option<Integer>      MONGO_UPDATE_BATCH_SIZE = Option.of("mongo.update.batchSize",Integer.valueOf(Integer.parseInt(System.getProperty("mongo.update.batchSize", "1000"))), range(1, Integer.MAX_VALUE));

	/**
	 * Also the default for MONGO_VERSION, which, as a default, is not passed through
	 * isValidVersion.
	 */
	public static final String MONGO_DEFAULT_VERSION = System.getProperty("mongo.version", "7.0.22");

	private final static Option<String> MONGO_VERSION = 
			Option.of("mongo.version", MONGO_DEFAULT_VERSION, new Validation<String>() {
				         public boolean valid(String value) {
				        	 return MongoServerVersion.isValidVersion(value); }});
	
	
	/**
	 * Represents the configured legacy UUID representation.  This is set via the Java option -Dmongo.legacyUuidRepresentation=<val>.
	 * The value must name a constant of org.bson.UuidRepresentation.  The default
	 * is no value set.
	 */	
	public static final String DEFAULT_MONGO_LEGACY_UUID_REPRESENTATION =
	        System.getProperty("mongo.legacyUuidRepresentation", null);
	
	
	// Parse the legacy UUID representation; an unrecognized value yields null
	private final static Option<UuidRepresentation> MONGO_LEGACY_UUID_REPRESENTATION = new Option<UuidRepresentation>(
			"mongo.legacyUuidRepresentation", (DEFAULT_MONGO_LEGACY_UUID_REPRESENTATION == null) ? null : UuidRepresentation.valueOf(DEFAULT_MONGO_LEGACY_UUID_REPRESENTATION),
			new Validation<UuidRepresentation>() {

				// Accepts every value, null included, so no mongo.legacyUuidRepresentation setting
				// can fail validation.
				@Override
				public boolean valid(UuidRepresentation value) {
					return true;
				}
			}) {

		// Enum constant names match exactly, so "standard" yields null while "STANDARD" resolves.
		// The default is resolved without a catch, so a bad -D value throws
		// IllegalArgumentException during class initialization.
		@Override
		UuidRepresentation parse(String value){
			try {
		        return UuidRepresentation.valueOf(value);
		    } catch (Exception e){
		        return null;
		    }
		}

	};

		
	/**
	 * Holds the key of each static Option field declared in this class, filled once by the static
	 * block below.
	 */
	private static Set<String> LEGAL_PROPERTIES;
	static {
		// Reflection sees a field's value only after its initializer has run, and static
		// initializers run in textual order. Every Option field must therefore be declared above
		// this block, or field.get returns null and getKey throws.
		Set<String> props = new HashSet<String>();
		Field[] fields = MongoConfiguration.class.getDeclaredFields();
		for(Field field : fields) {
			if(Modifier.isStatic(field.getModifiers()) 
					&& field.getType().isAssignableFrom(Option.class)) {
				try {
					// A null target reads a static field; duplicate keys collapse into one set
					// entry.
					Option<?> o = (Option<?>) field.get(null);
					props.add(o.getKey());
				} catch (IllegalArgumentException | IllegalAccessException e) {
					// Any reflection failure here aborts class initialization.
					throw new IllegalStateException(e);
				}
			// Reassigned for each matched field, each time as a read-only view of the same growing
			// set, so callers see the final contents but cannot modify them.
			LEGAL_PROPERTIES = Collections.unmodifiableSet(props);
			}
		}
	}
	
	/**
	 * DEFAULT_PORT works out to 27017 and DEFAULT_IDLE_TIMEOUT to 1,800,000 ms.
	 */
	public static final String PROP_MONGO_PORT                 = MONGO_PORT.getKey();
	public static final String PROP_MONGO_SSL                  = MONGO_SSL.getKey();
	public static final String PROP_MONGO_IDLE_TIMEOUT = MONGO_IDLE_TIMEOUT.getKey();
	public static final int       DEFAULT_PORT               = MONGO_PORT.getDefault();			
	public static final long       DEFAULT_IDLE_TIMEOUT        = MONGO_IDLE_TIMEOUT.getDefault(); 

	/**
	 * Filled by init from the options; timeouts and durations are in milliseconds.
	 */
	int port;
	int clusterPort;
	boolean ssl;
	boolean sni;
	long opLimit;
	int msgLimit;
	long opTimeout;
	long opTimeoutExclusion;
	long idleTimeout;
	long statsTimeout;
	long cursorTimeout;
	long shutdownTimeout;
	long tenantTimeout;
	long cacheTimeout;
	int cursorPrefetch;
	boolean cacheMetadata;
	int clusterId;
	boolean portGlobal;
	int loadBalancedPort;
	long txnTimeout;
	boolean aggSql;
	boolean preview;
	boolean ignoreUnsupIdxOp;
	int maxWriteBatchSize;
	int  updateBatchSize;
  	long  cursorRowDataLimit;
	MongoServerVersion version;
	int compatibilityLevel;
	UuidRepresentation legacyUuidRepresentation;
	
	/**
	 * The caller's properties become the defaults of a new Properties, and getProperty in
	 * Option.get falls back to them.
	 */
	public MongoConfiguration(Properties props) throws MongoSodaException {
		super(new Properties(props));
		init();
	}

	/**
	 * A map with a null key or value makes toProps throw NullPointerException, because Properties
	 * rejects nulls.
	 */
	public MongoConfiguration(Map<String,String> map) throws MongoSodaException {
		super(toProps(map));
		init();
	}

	/**
	 * Reads each option in turn from params, and the first bad value throws, so construction
	 * fails. The version string is then wrapped in MongoServerVersion.
	 */
	private void init() throws MongoSodaException {
		port = MONGO_PORT.get(params).intValue();
		ssl = MONGO_SSL.get(params).booleanValue();
		sni = MONGO_SNI.get(params).booleanValue();
		opLimit = MONGO_OP_LIMIT.get(params).longValue();
		opTimeout = MONGO_OP_TIMEOUT.get(params).longValue();
		opTimeoutExclusion = MONGO_OP_TIMEOUT_EXCLUSION.get(params).longValue();
		msgLimit = MONGO_MSG_LIMIT.get(params).intValue();
		idleTimeout = MONGO_IDLE_TIMEOUT.get(params).longValue();
		cursorTimeout = MONGO_CURSOR_TIMEOUT.get(params).longValue();
		cursorPrefetch = MONGO_CURSOR_PREFETCH.get(params).intValue();
		cacheMetadata = MONGO_META_CACHE.get(params).booleanValue();
		statsTimeout = MONGO_STATS_TIMEOUT.get(params).longValue();
		tenantTimeout = MONGO_TENANT_TIMEOUT.get(params).longValue();
		cacheTimeout = MONGO_CACHE_TIMEOUT.get(params).longValue();
		loadBalancedPort = MONGO_LOADBALANCED_PORT.get(params).intValue();
		txnTimeout = MONGO_TXN_TIMEOUT.get(params).longValue(); 
		aggSql = MONGO_DOLLAR_SQL.get(params).booleanValue();
		preview = MONGO_PREVIEW.get(params).booleanValue();
		ignoreUnsupIdxOp = MONGO_UNSUP_IDX_OPTIONS.get(params).booleanValue();
		maxWriteBatchSize = MONGO_HELLO_MAX_WRITE_BATCH_SIZE.get(params).intValue();
		updateBatchSize = MONGO_UPDATE_BATCH_SIZE.get(params).intValue();
		cursorRowDataLimit = MONGO_CURSOR_ROW_DATA_LIMIT.get(params).longValue();
		version = new MongoServerVersion(MONGO_VERSION.get(params));
		compatibilityLevel = MONGO_COMPATIBILITY_LEVEL.get(params).intValue();
		legacyUuidRepresentation = MONGO_LEGACY_UUID_REPRESENTATION.get(params);
	}
	
	/**
	 * Returns the read-only set of recognised keys, built once when the class loads.
	 */
	public static Set<String> getMongoProperties() { return LEGAL_PROPERTIES; }

	public int getPort() { return port; }

	public boolean useSsl() { return ssl; }
	
	public boolean useSni() { return sni; }
	
	public long getOpLimit() { return opLimit; }
	
	public long getTenantTimeout() { return tenantTimeout; } 

	public int getMsgLimit() { return msgLimit; }

	public long getTxnTimeout() { return txnTimeout; }
	
	public long getOpTimeout() { return opTimeout; }
	
	public long getOpTimeoutExclusion() { return opTimeoutExclusion; }

	public long getIdleTimeout() { return idleTimeout; }
	
	public long getCursorTimeout() { return cursorTimeout; }
	
	public long getStatsTimeout() { return statsTimeout; }

	public int getCursorPrefetch() { return cursorPrefetch; }
	
	public long getCursorRowDataLimit(){ return cursorRowDataLimit; }

	public long getCacheTimeout() { return cacheTimeout; }

	public long getShutdownTimeout() { return shutdownTimeout; }

	public int getLoadBalancedPort() { return loadBalancedPort; } 

	public boolean allowDollarSql() { return aggSql; }

	@Override
	public boolean allowPreview() { return preview; }

	public boolean ignoreUnsupportedIndexOptions() { return ignoreUnsupIdxOp; }

	public int getMaxWriteBatchSize() { return maxWriteBatchSize; }

	public int getUpdateBatchSize() { return updateBatchSize; }
	
	@Override
	public MongoServerVersion getVersion() { return version; }

	@Override
	public int getCompatibilityLevel() { return compatibilityLevel; }

	@Override
	public UuidRepresentation getLegacyUuidRepresentation() { return legacyUuidRepresentation; }

  	/**
  	 * Caching is on when the base configuration enables it or mongo.metadata.cache is true.
  	 */
  	@Override
	public boolean isCacheEnabled() {
		return super.isCacheEnabled() || cacheMetadata;
	}

	/**
	 * Trims and lowercases the text, splits the trailing letters off as the unit, parses the rest
	 * as a long and scales it to milliseconds. For example " 30M " becomes "30m", amount 30,
	 * result 1,800,000; "10 s" gives 10,000, and "250" or "250ms" gives 250. An unknown unit such
	 * as "sec", a fraction such as "1.5h", or empty text throws NumberFormatException. Negative
	 * amounts parse, and the option's validation decides whether they are accepted.
	 */
	static long parseDuration(String value) {
		String text = value.trim().toLowerCase(java.util.Locale.ROOT);
		int end = text.length();
		// Stops at the first non-letter from the end, so only the trailing run of letters counts
		// as the unit.
		while (end > 0 && Character.isLetter(text.charAt(end - 1))) {
			end--;
		}
		long amount = Long.parseLong(text.substring(0, end).trim());
		switch (text.substring(end)) {
			case "":
			case "ms": return amount;
			// TimeUnit.toMillis saturates at Long.MAX_VALUE rather than overflowing for huge
			// amounts.
			case "s": return TimeUnit.SECONDS.toMillis(amount);
			case "m": return TimeUnit.MINUTES.toMillis(amount);
			case "h": return TimeUnit.HOURS.toMillis(amount);
			case "d": return TimeUnit.DAYS.toMillis(amount);
			default: throw new NumberFormatException("Not a duration: " + value);
		}
	}

	private static Properties toProps(Map<String, String> map) {
		Properties props = new Properties();
		props.putAll(map);
		return props;
	}

}
