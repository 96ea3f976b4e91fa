package oracle.dbtools.http.cors;

import oracle.dbtools.plugin.api.http.annotations.CrossOriginSharingPolicy;

/**
 * The cross origin rules of the resource a request was dispatched to.
 */
public interface CrossOriginSharingConstraints {
    /**
     * @return whether cross origin requests are allowed
     */
    CrossOriginSharingPolicy policy();

    /**
     * @return the origins allowed; empty means any when the policy allows
     */
    Iterable<String> allowedOrigins();

    /**
     * @return the configuration setting listing further allowed origins, or null
     */
    String dynamicAllowedOriginsSource();
}
