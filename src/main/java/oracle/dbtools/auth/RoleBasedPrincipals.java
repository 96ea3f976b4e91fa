package oracle.dbtools.auth;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.io.StringReader;
import java.security.Principal;

import oracle.dbtools.auth.principal.PartyPrincipal;
import oracle.dbtools.auth.principal.PartyType;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Builders and converters for {@link RoleBasedPrincipal} instances.
 */
@Provides
@ApplicationScoped
public class RoleBasedPrincipals {

    /**
     * <p>Creates a principal builder with the given name.</p>
     * @param name not null.
     * @return an end user builder with no roles.
     */
    public RoleBasedPrincipal.Builder builder(final String name) {
        return new RoleBasedPrincipalImpl.Builder(name);
    }

    /**
     * <p>Creates a principal builder seeded with the given principal: its name, and its identity
     * domain, party type and roles when it has them.</p>
     * @param principal not null.
     * @return not null.
     */
    public RoleBasedPrincipal.Builder builder(final Principal principal) {
        return new RoleBasedPrincipalImpl.Builder(principal);
    }

    /**
     * <p>Returns the principal that the given principals describe, as an authentication result
     * lists them: the first is the identity, the roles are the {@link PartyType#ROLE} principals
     * and the roles of any principal that holds roles.</p>
     * @param principals not null.
     * @return the principal, or null when there are no principals.
     */
    public RoleBasedPrincipal principal(final Iterable<Principal> principals) {
        // The first principal gives the identity; later ones can only add roles.
        RoleBasedPrincipal.Builder builder = null;
        for (final Principal principal : principals) {
            if (builder == null) {
                // Copies the first principal's name, domain, party type and any roles it holds.
                builder = builder(principal);
            } else if (principal instanceof HasRolesPrincipal) {
                // Roles from later principals are merged; the builder's set drops duplicates.
                builder.add(((HasRolesPrincipal) principal).roles());
            } else if (principal instanceof PartyPrincipal && ((PartyPrincipal) principal).partyType() == PartyType.ROLE) {
                // A ROLE principal contributes its name as a role; other later principals are
                // ignored.
                builder.add(principal.getName());
            }
        }
        // An empty list gives null.
        return builder == null ? null : builder.build();
    }

    /**
     * <p>Returns the principal that {@link #toString(RoleBasedPrincipal)} gave.</p>
     * @param text not null.
     * @return the principal.
     * @throws IllegalArgumentException when the text does not describe a principal.
     */
    public RoleBasedPrincipal fromString(final String text) {
        final JsonObject json;
        // Malformed JSON is reported as IllegalArgumentException, as the contract states.
        try (JsonReader reader = Json.createReader(new StringReader(text))) {
            json = reader.readObject();
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Not a principal: " + text, e);
        }
        // A missing party type defaults to END_USER. The text carries no identity domain, so a
        // round trip keeps only the name, party type and roles.
        final RoleBasedPrincipal.Builder builder = builder(json.getString(NAME))
                .partyType(PartyType.valueOf(json.getString(PARTY_TYPE, PartyType.END_USER.name())));
        // Each element of the roles array must be a JSON string.
        for (final JsonValue role : json.getJsonArray(ROLES)) {
            builder.add(((JsonString) role).getString());
        }
        return builder.build();
    }

    /**
     * <p>Returns a string representation of the given principal: its name, party type and roles,
     * which {@link #fromString(String)} reads back.</p>
     * @param principal not null.
     * @return not null.
     */
    public String toString(final RoleBasedPrincipal principal) {
        final JsonArrayBuilder roles = Json.createArrayBuilder();
        for (final String role : principal.roles()) {
            roles.add(role);
        }
        // For example {"name":"x","partyType":"END_USER","roles":["a","b"]}.
        return Json.createObjectBuilder()
                .add(NAME, principal.getName())
                .add(PARTY_TYPE, principal.partyType().name())
                .add(ROLES, roles)
                .build()
                .toString();
    }

    /**
     * These keys are shared by toString and fromString; both must use the same names for a round
     * trip to work.
     */
    private static final String NAME = "name";
    private static final String PARTY_TYPE = "partyType";
    private static final String ROLES = "roles";
}
