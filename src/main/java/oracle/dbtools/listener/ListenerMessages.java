package oracle.dbtools.listener;

/**
 * Names the resource bundle of the PL/SQL gateway hooks' messages ({@code ListenerMessages.properties}
 * beside this class), for {@link oracle.dbtools.common.TranslatableMessage}.
 */
public final class ListenerMessages {

  /**
   * Never instantiated; the class serves only to name the bundle beside it.
   */
  private ListenerMessages() {
  }
}
