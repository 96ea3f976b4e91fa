package oracle.dbtools.auth.crypto;

import jakarta.inject.Inject;

import oracle.dbtools.common.SecureEntropy;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The keys used when no encryption or MAC password is configured: random keys, generated once per
 * process, so what they protect does not outlive a restart.
 */
@Provides
@ApplicationScoped
public class FallbackCryptoKeys {
    private final CryptoKeys cryptoKeys;

    @Inject
    public FallbackCryptoKeys(final SecureEntropy secureEntropy) {
        // Built once in the constructor. With application scope, every caller in the process
        // shares these same keys.
        cryptoKeys = CryptoKeys.builder(secureEntropy).build();
    }

    /**
     * @return the random keys of this process.
     */
    public CryptoKeys cryptoKeys() {
        return cryptoKeys;
    }
}
