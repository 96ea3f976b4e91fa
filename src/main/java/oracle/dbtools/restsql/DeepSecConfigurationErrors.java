/*
 * Finds a DeepSecConfigurationException anywhere in a failure's cause chain and turns it into an
 * error response, so callers can catch broadly and still report this configuration problem on its
 * own.
 */
package oracle.dbtools.restsql;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import oracle.dbtools.common.Translatables;
import oracle.dbtools.common.jdbc.DeepSecConfigurationException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.UserDefinedResourceException;

public final class DeepSecConfigurationErrors {
  private DeepSecConfigurationErrors() {
  }

  public static DeepSecConfigurationException find(Throwable failure) {
    // The identity set stops the walk if a cause chain loops back on itself. A null failure or a
    // chain with no match returns null, and the outermost match wins.
    Set<Throwable> visited = Collections.newSetFromMap(new IdentityHashMap<>());
    for (; failure != null && visited.add(failure); failure = failure.getCause()) {
      if (failure instanceof DeepSecConfigurationException) {
        return (DeepSecConfigurationException) failure;
      }
    }
    return null;
  }

  public static UserDefinedResourceException toResponse(DeepSecConfigurationException failure) {
    // The response has one reason, keyed to the access token endpoint setting, and shows the
    // exception message untranslated.
    return new UserDefinedResourceException(failure, new Reason[] {
        Reason.reason("security.jwt.profile.db.access.token.endpoint",
            Translatables.notTranslatable(failure.getMessage())) });
  }
}
