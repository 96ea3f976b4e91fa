package oracle.dbtools.baas.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import oracle.dbtools.baas.BAASVerifier;

/**
 * The verifiers a {@code BAASOperationServlet} runs, in order, before it handles a request.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Verifiers {
  /**
   * RUNTIME retention lets the annotation be read by reflection while the server runs.
   */
  Class<? extends BAASVerifier>[] value();
}
