package oracle.dbtools.http.dispatch;

/**
 * Mixin to help in diagnosing handler related warnings and problems
 */
public interface HasHandlerIdentity
{
  /**
   * Return handler id or {@code null}
   * 
   * @return handler id or {@code null}
   */
  public Number handlerId();
}
