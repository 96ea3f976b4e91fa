/*
 * An immutable value that holds one schema's JWT profile settings, or marks that the schema has no
 * profile at all. Callers get instances only from the two static factories: absentProfile hands
 * back one shared instance whose absent flag is true and whose fields are all null, and configured
 * builds a present profile. Check absent() before reading the other accessors, because the absent
 * instance answers null for each of them.
 */
package oracle.dbtools.common.config.db.jwt;

import java.math.BigDecimal;

/**
 * Metadata to the ORDS JWT profile associated to the database dedicated schema.
 *
 */
public final class SchemaJWTProfileMetadata {

    /**
     * Returns the same ABSENT instance on every call, so no new object is created per lookup.
     */
    public static SchemaJWTProfileMetadata absentProfile() {
        return ABSENT;
    }

    /**
     * Always builds a present profile with absent set to false, even when every argument is null.
     * Settings the loader could not read arrive here as null, so a present profile can still have
     * null fields.
     */
    public static SchemaJWTProfileMetadata configured(String jwkUrl, String issuer, String audience, BigDecimal allowedSkew,
            BigDecimal allowedAge, String roleClaimName, String authorizationServerUrl, String dbAccessTokenEndpoint,
            String dbAccessCredentialName, String dbAccessScope) {
        return new SchemaJWTProfileMetadata(false, jwkUrl, issuer, audience, allowedSkew, allowedAge, roleClaimName,
                authorizationServerUrl, dbAccessTokenEndpoint, dbAccessCredentialName, dbAccessScope);
    }

    public boolean absent() {
        return absent;
    }

    public String jwkUrl() {
        return jwkUrl;
    }

    public String issuer() {
        return issuer;
    }

    public String audience() {
        return audience;
    }

    public BigDecimal allowedSkew() {
        return allowedSkew;
    }

    public BigDecimal allowedAge() {
        return allowedAge;
    }

    public String roleClaimName() {
        return roleClaimName;
    }

    public String authorizationServerUrl() {
        return authorizationServerUrl;
    }

    public String dbAccessTokenEndpoint() {
        return dbAccessTokenEndpoint;
    }

    public String dbAccessCredentialName() {
        return dbAccessCredentialName;
    }

    public String dbAccessScope() {
        return dbAccessScope;
    }

    /**
     * Private, so every instance goes through absentProfile or configured and the absent flag
     * always matches how the instance was made.
     */
    private SchemaJWTProfileMetadata(boolean absent, String jwkUrl, String issuer, String audience,
            BigDecimal allowedSkew, BigDecimal allowedAge, String roleClaimName, String authorizationServerUrl,
            String dbAccessTokenEndpoint, String dbAccessCredentialName, String dbAccessScope) {
        this.absent = absent;
        this.jwkUrl = jwkUrl;
        this.issuer = issuer;
        this.audience = audience;
        this.allowedSkew = allowedSkew;
        this.allowedAge = allowedAge;
        this.roleClaimName = roleClaimName;
        this.authorizationServerUrl = authorizationServerUrl;
        this.dbAccessTokenEndpoint = dbAccessTokenEndpoint;
        this.dbAccessCredentialName = dbAccessCredentialName;
        this.dbAccessScope = dbAccessScope;
    }

    /**
     * This is the single absent instance. The cache checks absent() and does not store it.
     */
    private static final SchemaJWTProfileMetadata ABSENT = new SchemaJWTProfileMetadata(true, null, null, null, null,
            null, null, null, null, null, null);

    /**
     * True only for ABSENT, since configured always passes false.
     */
    private final boolean absent;
    private final BigDecimal allowedAge;
    private final BigDecimal allowedSkew;
    private final String audience;
    private final String authorizationServerUrl;
    private final String dbAccessCredentialName;
    private final String dbAccessScope;
    private final String dbAccessTokenEndpoint;
    private final String issuer;
    private final String jwkUrl;
    private final String roleClaimName;
}
