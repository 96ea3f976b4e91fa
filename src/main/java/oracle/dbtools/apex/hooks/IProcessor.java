package oracle.dbtools.apex.hooks;

/**
 * A hook of the PL/SQL gateway, run by {@link ProcessorRegistry} around the procedure a request
 * calls.
 */
public interface IProcessor {
  /**
   * What a hook did with a request
   */
  enum STATUS {
    /** The hook left the request alone */
    DECLINED,
    /** The hook changed the request or its results; processing goes on */
    MODIFIED,
    /** The hook answered the request; processing stops */
    HANDLED
  }
}
