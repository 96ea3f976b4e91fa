package oracle.dbtools.apex;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The array arguments of the procedures the PL/SQL gateway calls, read from the data dictionary
 * when a request passes several values for one parameter, and cached per database user and
 * procedure for ten minutes.
 */
@Provides
@ApplicationScoped
public class OWAProcedures {
  /**
   * Bind 1 is the object. With binds 2 and 3 null it is a standalone procedure of the current
   * user. With 2 set and 3 null it is pkg.proc or schema.proc. With both set it is
   * schema.pkg.proc, owner in bind 6.
   */
  private static final String ARRAY_ARGUMENTS = "select argument_name, type_owner, type_name, type_subname from all_arguments"
      + " where data_level = 0 and data_type = 'PL/SQL TABLE' and argument_name is not null and object_name = ?"
      + " and ((? is null and package_name is null and owner = user)"
      + " or (? is null and (package_name = ? or (owner = ? and package_name is null)))"
      + " or (owner = ? and package_name = ?))";

  private final Cache<String, Map<String, String>> cache = CacheBuilder.newBuilder().maximumSize(1000)
      .expireAfterWrite(10, TimeUnit.MINUTES).build();

  /**
   * The array arguments of a procedure
   * @param conn the connection the procedure is called on
   * @param procedure the procedure: {@code proc}, {@code pkg.proc} or {@code schema.pkg.proc}
   * @return the PL/SQL type of each array argument, by upper case argument name
   * @throws SQLException if the data dictionary cannot be read
   */
  public Map<String, String> arrayArguments(final Connection conn, final String procedure) throws SQLException {
    // The user name is part of the key because the same name can resolve to different objects for
    // different users.
    final String key = conn.getMetaData().getUserName() + ":" + procedure.toUpperCase();
    final Map<String, String> cached = cache.getIfPresent(key);
    if (cached != null) {
      return cached;
    }
    // Example: "hr.pkg.proc" gives object PROC, first HR, second PKG.
    final String[] parts = procedure.toUpperCase().split("\\.");
    final String object = parts[parts.length - 1];
    final String first = parts.length > 1 ? parts[0] : null;
    final String second = parts.length > 2 ? parts[1] : null;
    final Map<String, String> arrays = new HashMap<>();
    try (PreparedStatement stmt = conn.prepareStatement(ARRAY_ARGUMENTS)) {
      stmt.setString(1, object);
      stmt.setString(2, first);
      stmt.setString(3, second);
      stmt.setString(4, first);
      stmt.setString(5, first);
      stmt.setString(6, parts.length > 2 ? first : null);
      stmt.setString(7, second);
      try (ResultSet rs = stmt.executeQuery()) {
        while (rs.next()) {
          // Double quotes are stripped from dictionary names before quoting, so a name cannot end
          // its quoted identifier early.
          final StringBuilder type = new StringBuilder(quoted(rs.getString(2))).append('.').append(quoted(rs.getString(3)));
          if (rs.getString(4) != null) {
            type.append('.').append(quoted(rs.getString(4)));
          }
          arrays.put(rs.getString(1), type.toString());
        }
      }
    }
    // Unmodifiable because it is shared through the cache. An empty result is cached too, so the
    // query is not repeated for ten minutes.
    final Map<String, String> result = Collections.unmodifiableMap(arrays);
    cache.put(key, result);
    return result;
  }

  private static String quoted(final String identifier) {
    return '"' + identifier.replace("\"", "") + '"';
  }
}
