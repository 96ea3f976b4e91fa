package oracle.dbtools.oauth;

import java.math.BigDecimal;
import java.util.List;

import oracle.dbtools.common.Translatables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Makes the scopes of a client from its privileges: a privilege with a label is a three legged
 * scope (an end user approves it), one without is a two legged scope.
 */
@Provides
public class Scopes {

    /**
     * @param id the privilege id.
     * @param name the privilege name.
     * @param roles the roles that grant the privilege.
     * @param label the label shown to end users, may be null.
     * @param description the description shown to end users, may be null.
     * @return the scope.
     */
    public Scope scope(final BigDecimal id, final String name, final List<String> roles, final String label, final String description) {
        // An empty label counts as none and gives a two legged scope.
        if (NullOrEmpty.nullOrEmpty(label)) {
            return new Scope(id, name, roles);
        }
        // A null description becomes an empty string. Both texts are shown as given, not
        // translated.
        return new ThreeLeggedScope(id, name, roles, Translatables.notTranslatable(label),
                Translatables.notTranslatable(description == null ? "" : description));
    }
}
