package oracle.dbtools.common.identifiers;

/**
 * Identifies a tenant: the party whose database services a request is mapped to. Its
 * {@code toString()} is the identifier's text. Tenant identifiers are equal when their texts are.
 */
public interface TenantIdentifier {
}
