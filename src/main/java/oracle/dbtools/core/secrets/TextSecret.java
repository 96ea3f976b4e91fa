package oracle.dbtools.core.secrets;

/**
 * A secret text value (a password, a key...). Its text is never shown by {@link #toString()};
 * {@code oracle.dbtools.common.util.SecretsUtil} creates instances and reveals their text.
 */
public interface TextSecret {

    /**
     * @return true when the secret holds some text, false when its text is empty
     */
    boolean isPresent();
}
